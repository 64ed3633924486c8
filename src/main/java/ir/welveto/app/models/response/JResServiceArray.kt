/*
 * Wraps a mutable, nullable list of services that stays null unless a value is set.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JService

data class JResServiceArray(
    var data: ArrayList<JService>? = null,
)
