/*
 * Pairs a discount code and its ids with an amount and JDiscount details.
 */
package ir.welveto.app.models.payment

data class JDiscountInfo(
    val amount: Long,
    val code: String,
    val discount: JDiscount,
    val discountCode: String,
    val discountID: String,
)
