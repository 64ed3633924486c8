/*
 * Keeps the new-safe-payment form's state for its fragment: the chosen shipping type and time as
 * value-name pairs, the price bounds and description, and the repository's prepare result, which
 * requestPrepare refreshes for a dialog id.
 */
package ir.welveto.app.app.safepayment.create

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.viewmodel.SafePaymentViewModel as SafePaymentRepository
import org.koin.core.get

class SafePaymentViewModel(appCtx : Application) : BaseViewModel(appCtx) {

    var selectedShippingType: Pair<Int, String>? = null
    var selectedShippingTime: Pair<Int, String>? = null

    /**
     * Resolved through Koin's get() when the view model is built.
     */
    private val repository : SafePaymentRepository = get()

    var dialogId: String = ""

    var prepareResult = repository.prepareSafePaymentStatus

    var description = ""
    var minPrice = ""
    var maxPrice = ""

    fun requestPrepare(dialogId : String) {
        repository.preparePayment(dialogId)
    }
}
