/*
 * Wraps the single order returned by an order-info response.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.user.JOrder

data class JResOrderInfo(
    val order: JOrder
)
