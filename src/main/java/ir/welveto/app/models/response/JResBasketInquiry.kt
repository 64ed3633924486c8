/*
 * Carries seller info, order info items, payment methods, a required totalPrice and an optional
 * discountInfo that defaults to null.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.payment.JDiscountInfo
import ir.welveto.app.models.payment.JOrderInfoItem
import ir.welveto.app.models.payment.JPaymentMethod

data class JResBasketInquiry(
    var sellersInfo: ArrayList<JSellerInfo>,
    var info: ArrayList<JOrderInfoItem>,
    var paymentMethods: ArrayList<JPaymentMethod>,

    var totalPrice: Long,
    var discountInfo: JDiscountInfo? = null
) {
    /**
     * Each sellersInfo entry pairs a business string with its deliveryPrice as a Long.
     */
    data class JSellerInfo(
        val business: String,
        val deliveryPrice: Long,
    )
}
