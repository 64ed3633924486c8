/*
 * Wraps one optional service, which is null when none is given.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JService

data class JResGetService(
    var service: JService? = null,
)
