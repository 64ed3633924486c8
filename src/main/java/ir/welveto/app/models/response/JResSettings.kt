/*
 * Wraps an optional settings list, menu, which defaults to null.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JSetting

data class JResSettings(var menu: ArrayList<JSetting>? =null) {
}
