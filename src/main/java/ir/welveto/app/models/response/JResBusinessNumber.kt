/*
 * Holds one optional number, kept as a String and defaulting to null.
 */
package ir.welveto.app.models.response

data class JResBusinessNumber(
    var number: String? = null
)
