/*
 * Holds balance and blockedBalance as nullable Long values, both defaulting to null.
 */
package ir.welveto.app.models.response

data class JResBalance(
    val balance: Long? = null,
    val blockedBalance: Long? = null
)
