/*
 * Holds one order as Gson maps it from JSON, with the key _id read into id. It carries type and
 * status codes, the buyer, line items, totals, delivery details and timestamps. The address parts
 * state, region, addressText and addressDescription are private, so outside code reads them only
 * through getCompleteAddress, which joins them with city into one string.
 */
package ir.welveto.app.models.user

import com.google.gson.annotations.SerializedName
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.payment.JOrderInfoItem
import java.util.Date

data class JSell(
    @SerializedName("_id")
    val id: String,
    val idc: String,

    val type: Int,
    val status: Int,

    private val state: JRegion? = null,
    val city: JRegion? = null,
    private val region: JRegion? = null,
    private val addressText: String? = null,
    private val addressDescription: String? = null,
    val postalCode: String? = null,

    val buyer: JBusiness,
    val items: ArrayList<JOrder.Item>,

    val totalPrice: Long,
    val paymentTitle: String? = null,
    val review: JOrderReview? = null,

    val sentType: JSentType? = null,
    val description: String? = null,

    val identityInfo: JIdentityInfo? = null,

    val priceInfo: ArrayList<JOrderInfoItem>? = null,
    val deliveryInfo: ArrayList<JOrderInfoItem>? = null,

    val date: Date? = null,
    val finalizedAt: Date? = null,


    val expireAt: Date? = null,
    val deliveryExpireAt: Date? = null,
) {

    /**
     * The first four constants form one code set and the last five another. Values 1 to 3 occur in
     * both sets, so a number alone does not tell which constant is meant, and STATUS_REJECTED
     * equals TYPE_REJECTED_ORDER at 4.
     */
    companion object {
        const val TYPE_NEW_ORDER = 0
        const val TYPE_ORDER_WELVETO = 1
        const val TYPE_ORDER_PHYSICAL = 2
        const val TYPE_ORDER_SITE = 3

        const val TYPE_ACCEPTED_ORDER = 1
        const val TYPE_SENT_ORDER = 2
        const val TYPE_DELIVERED_ORDER = 3
        const val TYPE_REJECTED_ORDER = 4
        const val STATUS_REJECTED = 4
    }

    /**
     * Each non-blank region name is appended followed by ", ", then addressText as it is; null and
     * blank parts are skipped. For example, state "Tehran", a null city, region "North",
     * addressText "Main St" and addressDescription "Unit 2" give "Tehran, North, Main St, Unit 2".
     */
    fun getCompleteAddress(): String {
        val address = StringBuilder()
        if (!state?.name.isNullOrBlank()) {
            address.append("${state?.name}, ")
        }
        if (!city?.name.isNullOrBlank()) {
            address.append("${city?.name}, ")
        }
        if (!region?.name.isNullOrBlank()) {
            address.append("${region?.name}, ")
        }

        if (!addressText.isNullOrBlank()) {
            address.append(addressText)
        }


        if (!addressDescription.isNullOrBlank()) {
            // The separator goes in only when text precedes it, so a description alone comes back
            // without a leading comma.
            if (!address.isNullOrBlank()) {
                address.append(", ")
            }
            address.append(addressDescription)
        }

        return address.toString()
    }

}
