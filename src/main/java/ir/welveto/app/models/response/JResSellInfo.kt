/*
 * Wraps exactly one non-null sell record, and that record is stored under the name order.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.user.JSell

data class JResSellInfo(
    val order: JSell
)
