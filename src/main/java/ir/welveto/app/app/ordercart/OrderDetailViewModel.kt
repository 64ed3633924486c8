/*
 * Backs an order detail screen by holding an order id and order, turning a JOrder into an
 * insertion-ordered set of localized label-to-value rows, and passing load and
 * delivery-confirmation requests for the stored id to the repository.
 */
package ir.welveto.app.app.ordercart

import android.app.Application
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.formatTime
import ir.welveto.app.helpers.toDynamicCalendarDate
import ir.welveto.app.models.user.JOrder
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.DialogViewModel

class OrderDetailViewModel(
    application: Application,
    val userRepo: AppRepository,
    val chatRepo: DialogViewModel
) :
    BaseViewModel(application) {

    var orderId: String? = null
    var order: JOrder? = null

    /**
     * A LinkedHashMap keeps rows in the order they are added, so the screen shows them as listed
     * here; any missing field becomes an empty string rather than null.
     */
    fun buildOrderDetails(order: JOrder): LinkedHashMap<String, String> {
        val map = linkedMapOf<String, String>()

        // Joins the formatted time and the calendar month name with a space; with no date both
        // parts are empty and the value is a single space.
        map[getLocalizedString(R.string.order_history_msg_submit_date)] =
            (order.date?.formatTime() ?: "") + " " +
                    (order.date?.toDynamicCalendarDate(getApplication())?.monthName ?: "")

        map[getLocalizedString(R.string.order_history_msg_payment_method)] =
            order.paymentMethod ?: ""
        map[getLocalizedString(R.string.order_history_msg_reference_id)] = order.idc
        map[getLocalizedString(R.string.order_history_msg_orderer_name)] =
            order.identityInfo?.fullName ?: ""
        map[getLocalizedString(R.string.order_history_msg_receiver_name)] =
            order.identityInfo?.receiver ?: ""
        map[getLocalizedString(R.string.order_history_msg_receiver_mobile)] =
            (order.identityInfo?.receiverMobile ?: "")

        return map
    }

    /**
     * Does nothing until orderId is set; the same holds for confirmOrderReceived.
     */
    fun loadOrderInfo() {
        orderId?.let {
            userRepo.fetchOrderInfo(it)
        }
    }

    fun confirmOrderReceived() {
        orderId?.let {
            userRepo.deliverOrder(it)
        }
    }
}
