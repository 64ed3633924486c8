/*
 * Holds the reject screen's state between the fragment and AppRepository. The fragment fills the
 * four fields, and the two methods forward loading and submission to the repository, whose
 * LiveData the fragment observes.
 */
package ir.welveto.app.app.mysells

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.user.JRejectType
import ir.welveto.app.viewmodel.AppRepository

class RejectOrderViewModel(application: Application) : BaseViewModel(application) {

    var rejectTypes: ArrayList<JRejectType>? = null
    var selectedRejectTypeId: String? = null
    var referenceId: String? = null
    var orderId: String? = null

    /**
     * Resolved from Koin with no qualifier or parameters when the view model is constructed.
     */
    val userRepository: AppRepository = getKoin().get(AppRepository::class, null, null)

    fun loadRejectOrderData() {
        userRepository.fetchOrderPrepare()
    }

    fun submitRejectOrder(description: String) {
        orderId?.let {
            // Nothing is sent when orderId is null. The !! relies on the fragment's validateForm
            // having checked selectedRejectTypeId; if it is still null, this throws a
            // NullPointerException.
            userRepository.rejectOrder(it, description, selectedRejectTypeId!!)
        }
    }
}
