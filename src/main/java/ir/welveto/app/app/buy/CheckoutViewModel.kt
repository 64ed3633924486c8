/*
 * Holds checkout state as mutable fields that the payment screens fill in, and turns that state
 * into a BPay request body on demand. buildPay copies every payment field, including the payment
 * method and the isOnline flag. buildPayWithoutOnline sends only the basket, address, identity,
 * discount code, description and total. Both builders use !! on basketId, identityInfo and
 * selectedAddressId, so those three must be set before either runs, or a NullPointerException is
 * thrown.
 */
package ir.welveto.app.app.buy

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.JPost
import ir.welveto.app.models.body.BPay
import ir.welveto.app.models.payment.JOrderInfoItem
import ir.welveto.app.models.payment.JPaymentMethod
import ir.welveto.app.models.response.JResBasketInquiry
import ir.welveto.app.viewmodel.BuyRepository
import org.koin.core.get

class CheckoutViewModel(application: Application) : BaseViewModel(application) {

    // Repositories
    private val shopRepository: BuyRepository = get()
    fun setPost(post: JPost?) {}
    fun setQuantity(quantity: Int) {}

    var sellerInfos: ArrayList<JResBasketInquiry.JSellerInfo>? = null

    // Payment
    var userId: String? = null
    var description: String? = null
    var identityInfo: BPay.BIdentityInfo? = null
    var basketId: String? = null
    var orderCode: String? = null
    var selectedAddressId: String? = null
    var paymentMethodId: Int? = null
    var discountCode: String? = null
    /**
     * Passed through by buildPay as given, null included; buildPayWithoutOnline does not send it.
     */
    var discountAmount: Long? = null
    /**
     * buildPay sends this as BPay's paperFactor flag, so false is sent unless a screen sets it.
     */
    var isOnline: Boolean = false
    var orderInfos: ArrayList<JOrderInfoItem>? = null
    var paymentMethods: ArrayList<JPaymentMethod>? = null
    /**
     * Both builders send this unchanged; it starts at 0, so a body built before a total is
     * assigned carries 0.
     */
    var totalPrice: Long = 0
    var count: Int = 0

    // build payment object
    fun buildPay() =
        BPay(
            basketID = basketId!!,
            identityInfo = identityInfo!!,
            discountCode = discountCode,
            description = description,
            paymentMethod = paymentMethodId,
            paperFactor = isOnline,
            totalPrice = totalPrice,
            discountAmount = discountAmount,
            addressID = selectedAddressId!!
        )

    // payment method, online flag, order code and address keep BPay's defaults
    fun buildPayWithoutOnline() =
        BPay(
            addressID = selectedAddressId!!,
            identityInfo = identityInfo!!,
            discountCode = discountCode,
            description = description,
            basketID = basketId!!,
            totalPrice = totalPrice
        )

}
