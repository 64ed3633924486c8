/*
 * Backs a sell detail screen: it keeps the chosen sell id, forwards load and accept requests for
 * it to the repository, and turns a JSell into ordered label-to-value rows whose fields depend on
 * the sell's status.
 */
package ir.welveto.app.app.mysells

import android.app.Application
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.models.user.JSell
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.DialogViewModel

class MySellInfoViewModel (application: Application,val userRepo: AppRepository, chatRepo : DialogViewModel) : BaseViewModel(application) {

    var selectedSell : JSell? = null
    /**
     * Both loadSellInfo and acceptOrder do nothing while this is null, so it must be set before
     * either is called.
     */
    var selectedId : String? =null


    fun loadSellInfo(){
        selectedId?.let {
            userRepo.fetchSellInfo(it)
        }
    }

    fun acceptOrder(){
        selectedId?.let {
            userRepo.acceptOrder(it)
        }
    }

    /**
     * Keys are localized labels in a LinkedHashMap, so rows keep insertion order; if two labels
     * localized to the same text, the later value would replace the earlier one.
     */
    fun buildSellInfo(sell:JSell) : LinkedHashMap<String,String> {
        val res = LinkedHashMap<String,String>()


        // Any status other than 0 or 4 gets orderer and receiver rows; statuses 0 and 4 get the
        // destination city instead.
        if(sell.status != 0 && sell.status != 4){
            res[getLocalizedString(R.string.my_sell_info_msg_reference_id)] = sell.idc
            res[getLocalizedString(R.string.my_sell_info_msg_payment_method)] = sell.paymentTitle ?: ""
            // The value is the formatted time, a space, then the month name; when finalizedAt is
            // null, both parts are empty and the value is a single space.
            res[getLocalizedString(R.string.my_sell_info_msg_submit_date)] =
                "${ sell.finalizedAt?.let { DateHelper.formatTime(it) } ?: ""} ${sell.finalizedAt?.let{
                    DateHelper.toDynamicCalendarDate(it,getApplication())?.monthName ?: ""
                } ?: ""}"
            res[getLocalizedString(R.string.my_sell_info_msg_orderer_name)] = sell.identityInfo?.fullName ?:""
            res[getLocalizedString(R.string.order_history_msg_receiver_name)] = sell.identityInfo?.receiver ?:""
            res[getLocalizedString(R.string.order_history_msg_receiver_mobile)] = sell.identityInfo?.receiverMobile ?:""
        }else{
            res[getLocalizedString(R.string.my_sell_info_msg_reference_id)] = sell.idc
            res[getLocalizedString(R.string.my_sell_info_msg_payment_method)] = sell.paymentTitle ?: ""
            res[getLocalizedString(R.string.my_sell_info_msg_submit_date)] = "${ sell.finalizedAt?.let { DateHelper.formatTime(it) } ?: ""} ${sell.finalizedAt?.let{
                DateHelper.toDynamicCalendarDate(it,getApplication())?.monthName ?: ""
            } ?: ""}"
            res[getLocalizedString(R.string.my_sell_info_msg_send_to)] = sell.city?.name ?: ""
        }

        return res
    }
}
