/*
 * Models an order read from JSON through Gson: its line items, seller, a timestamp for each status
 * change, and address parts. It also turns these into display text. The status codes in the
 * companion object choose, through `when` expressions, a timestamp, a date label or a status
 * label. An unknown code gives null or the `empty_string` resource. The address and date strings
 * are built only from the optional parts that are present.
 */
package ir.welveto.app.models.user

import android.content.Context

import com.google.gson.annotations.SerializedName

import ir.welveto.app.R
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JPostFilter
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.payment.JOrderInfoItem
import ir.welveto.app.util.getDynamicString

import java.util.ArrayList
import java.util.Date

data class JOrder(

    @SerializedName("_id")
    val id: String,

    val idc: String,
    val type: Int,
    val status: Int,
    val paymentStatus: Int,
    val address: String? = null,
    val seller: JBusiness,
    val paperFactor: Boolean,
    val items: ArrayList<Item>,
    val deliveryTitle: String,

    val dateTitle: String? = null,
    val date: Date? = null,

    val sentAt: Date? = null,
    val finalizedAt: Date? = null,
    val acceptedBySellerAt: Date? = null,
    val deliveredAt: Date? = null,
    val rejectedBySellerAt: Date? = null,

    val identityInfo: JIdentityInfo? = null,

    val state: JRegion? = null,
    val city: JRegion? = null,
    val region: JRegion? = null,
    val addressText: String? = null,
    val addressDescription: String? = null,

    val priceInfo: ArrayList<JOrderInfoItem>? = null,
    val deliveryInfo: ArrayList<JOrderInfoItem>? = null,

    @SerializedName("paymentMethodTitle")
    val paymentMethod: String? = null,

) {

    /**
     * One order line. Both post fields are private, so callers read the post only through
     * `getPostInfo`.
     */
    data class Item(

        @SerializedName("_id")
        val id: String,

        private val postInfo: JPost? = null,
        private val postSiteInfo: JPost? = null,

        val filters: ArrayList<JPostFilter>? = null,

        val price: Long,
        val count: Int

    ) {

        // Falls back to the site post when no post info is present
        fun getPostInfo(): JPost? = postInfo ?: postSiteInfo

    }

    fun generateDateString(context: Context): String? {
        // Returns null when `date` is null. Otherwise it builds "title time calendarDate",
        // dropping the title and its trailing space when `dateTitle` is null. For example, a title
        // of "Sent" gives "Sent " + time + " " + date.
        return if (date != null) (dateTitle?.let { "$it " } ?: "") + DateHelper.formatTime(date) + " " + DateHelper.toDynamicCalendarDate(date, context).toDisplayString() else null
    }

    /**
     * Appends state, city and region, each followed by ", ", then `addressText`, skipping null or
     * blank parts. For example, state "A", `addressText` "X" and description "D" give "A, X, D".
     */
    fun getCompleteAddress(): String {
        var result = ""

        val state = state?.name
        val city = city?.name
        val region = region?.name
        val addrText = addressText
        val addrDesc = addressDescription

        if (!state.isNullOrBlank()) result += "$state, "
        if (!city.isNullOrBlank()) result += "$city, "
        if (!region.isNullOrBlank()) result += "$region, "
        if (!addrText.isNullOrBlank()) result += addrText
        if (!addrDesc.isNullOrBlank()) {
            // The separator is added only when something comes before it, so a description on its
            // own has no leading comma.
            if (result.isNotBlank()) result += ", "
            result += addrDesc
        }

        return result
    }

    /**
     * Takes the status as an argument instead of reading the order's own `status`, so any stage
     * can be queried. It returns null for an unknown code or an unset timestamp.
     */
    private fun getDateBasedOnStatus(status: Int): Date? {

        return when (status) {

            STATUS_PENDING_CONFIRM -> finalizedAt

            STATUS_PENDING_SEND -> acceptedBySellerAt

            STATUS_SENT -> sentAt

            STATUS_DELIVERED -> deliveredAt

            STATUS_CANCEL -> rejectedBySellerAt

            else -> null

        }

    }

    /**
     * Gives the label resource for the same code that `getDateBasedOnStatus` maps to a timestamp,
     * so the two should be called with matching codes.
     */
    private fun getDateStringBasedOnStatus(context: Context, status: Int): String {

        return when (status) {

            STATUS_PENDING_CONFIRM -> context.getDynamicString(R.string.order_history_msg_date_acceptDate)

            STATUS_PENDING_SEND -> context.getDynamicString(R.string.order_history_msg_date_submission)

            STATUS_SENT -> context.getDynamicString(R.string.order_history_msg_date_sent)

            STATUS_DELIVERED -> context.getDynamicString(R.string.order_history_msg_date_delivery)

            STATUS_CANCEL -> context.getDynamicString(R.string.order_history_msg_date_cancel)

            else -> context.getDynamicString(R.string.empty_string)

        }

    }

    /**
     * Also works from the passed code rather than the `status` property. Unknown codes resolve the
     * `empty_string` resource.
     */
    fun getStatusString(context: Context, status: Int): String {

        return context.getDynamicString(
            when (status) {

            STATUS_PENDING_CONFIRM -> R.string.order_history_msg_status_pending_confirm

            STATUS_PENDING_SEND -> R.string.order_history_msg_status_pending_sending

            STATUS_SENT -> R.string.order_history_msg_status_sent

            STATUS_DELIVERED -> R.string.order_history_msg_status_delivered

            STATUS_CANCEL -> R.string.order_history_msg_status_canceled

            else -> R.string.empty_string

        })

    }

    /**
     * Codes 0 to 4 that the `when` branches above match against. Any other value falls through to
     * the `else` branches.
     */
    companion object {

        const val STATUS_PENDING_CONFIRM = 0
        const val STATUS_PENDING_SEND = 1
        const val STATUS_SENT = 2
        const val STATUS_DELIVERED = 3
        const val STATUS_CANCEL = 4

    }

}
