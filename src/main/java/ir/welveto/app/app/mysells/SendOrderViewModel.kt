/*
 * Holds the send-order screen's state and forwards load and submit requests to the AppRepository
 * taken from Koin. Results come back through that repository's LiveData, which the fragment
 * observes. The fragment sets orderId, sentTypes and sentTypeId. buildSellInfoMap turns a sell
 * into ordered label/value pairs for display.
 */
package ir.welveto.app.app.mysells

import android.app.Application
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.models.user.JSell
import ir.welveto.app.models.user.JSentType
import ir.welveto.app.viewmodel.AppRepository

class SendOrderViewModel(application: Application) : BaseViewModel(application) {


    /**
     * The fragment observes this repository's LiveData directly, so fetch results never pass back
     * through this class.
     */
    val repository = getKoin().get<AppRepository>()
    var sentTypes: ArrayList<JSentType>? = null
    var orderId: String? = null
    var sentTypeId: String? = null

    fun loadSellInfo() {
        // With no orderId no request is made, and the sell info stream gets no new value from this
        // call.
        orderId?.let {
            repository.fetchSellInfo(it)
        }
    }

    fun loadOrderPrepare() {
        repository.fetchOrderPrepare()
    }

    fun submitTrackingCode(deliveryTrackingCode: String) {
        // Requires both orderId and sentTypeId to be set; the fragment checks only sentTypeId
        // before calling, and a null here throws NullPointerException.
        repository.sendOrder(orderId!!, sentTypeId!!, deliveryTrackingCode)
    }

    fun setCurrentSell(sell: JSell?) {

    }


    /**
     * Status 0 gives four entries ending with the city name. Any other status gives six, with
     * orderer name, receiver name and receiver mobile in place of the city. Missing values become
     * empty strings.
     */
    fun buildSellInfoMap(sell: JSell): LinkedHashMap<String, String> {
        val dataMap = LinkedHashMap<String, String>()
        if (sell.status == 0) {
            dataMap[getLocalizedString(R.string.my_sell_info_msg_reference_id)] = sell.idc
            dataMap[getLocalizedString(R.string.my_sell_info_msg_payment_method)] =
                sell.paymentTitle ?: ""
            // The submit date is the formatted time, a space, then the month name. A null
            // finalizedAt yields a single space.
            dataMap[getLocalizedString(R.string.my_sell_info_msg_submit_date)] = "${
            sell.finalizedAt?.let { DateHelper.formatTime(it) } ?: ""
            } ${sell.finalizedAt?.let {
                DateHelper.toDynamicCalendarDate(
                    it,
                    getApplication()
                )
            }?.monthName ?: ""}"
            dataMap[getLocalizedString(R.string.my_sell_info_msg_send_to)] = sell.city?.name ?: ""
        } else {
            dataMap[getLocalizedString(R.string.my_sell_info_msg_reference_id)] = sell.idc
            dataMap[getLocalizedString(R.string.my_sell_info_msg_payment_method)] =
                sell.paymentTitle ?: ""
            dataMap[getLocalizedString(R.string.my_sell_info_msg_submit_date)] = "${
            sell.finalizedAt?.let { DateHelper.formatTime(it) } ?: ""
            } ${
            sell.finalizedAt?.let {
                DateHelper.toDynamicCalendarDate(
                    it,
                    getApplication()
                )
            }?.monthName ?: ""
            }"
            dataMap[getLocalizedString(R.string.my_sell_info_msg_orderer_name)] =
                sell.identityInfo?.fullName ?: ""
            dataMap[getLocalizedString(R.string.order_history_msg_receiver_name)] =
                sell.identityInfo?.receiver ?: ""
            dataMap[getLocalizedString(R.string.order_history_msg_receiver_mobile)] =
                sell.identityInfo?.receiverMobile ?: ""
        }

        return dataMap
    }

}
