/*
 * Carries a checkout payment's data: basket and address IDs, buyer identity and total price, plus
 * optional description, payment method, paper factor and discount fields that default to null.
 */
package ir.welveto.app.models.body

data class BPay(
    var basketID: String,
    var identityInfo: BIdentityInfo,
    var description: String? = null,
    var addressID: String,
    var paymentMethod: Int? = null,
    var paperFactor: Boolean? = null,
    var totalPrice: Long,
    var discountCode: String? = null,
    var discountAmount: Long? = null,
) {
    /**
     * Buyer and receiver details; only nationalCode may be left null.
     */
    data class BIdentityInfo(
        var fullName: String,
        var nationalCode: String? = null,
        var receiver: String,
        var receiverMobile: String,
    )
}
