/*
 * Holds a wallet filter as a numeric type and a name.
 */
package ir.welveto.app.models.payment

data class JWalletFilter(
    val type: Int,
    val name: String,
)
