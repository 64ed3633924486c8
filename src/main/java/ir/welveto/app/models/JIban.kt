/*
 * Holds IBAN-related flags and an optional symbol as a plain data class.
 */
package ir.welveto.app.models

data class JIban(
    val freezeSymbol: Boolean? = null,
    val ibanCharAccept: Boolean,
    val ibanSymbol: String? = null
)
