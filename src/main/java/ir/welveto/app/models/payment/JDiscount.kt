/*
 * Holds a discount's optional percent, its maximum amount, and a fixed amount.
 */
package ir.welveto.app.models.payment

data class JDiscount(
    val percent: Int? = null,
    val percentMaxAmount: Long? = null,
    val amount: Long? = null,
)
