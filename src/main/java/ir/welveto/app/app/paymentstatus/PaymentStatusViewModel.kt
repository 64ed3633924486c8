/*
 * Thin wrapper that takes the shared PaymentViewModel from Koin and passes its payment LiveData
 * and load call to the fragment.
 */
package ir.welveto.app.app.paymentstatus

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.viewmodel.PaymentViewModel

class PaymentStatusViewModel(application: Application) : BaseViewModel(application) {
    private val repository: PaymentViewModel = getKoin().get()

    val paymentInfo = repository.payment

    fun loadPayment(paymentId: String) {
        repository.loadPayment(paymentId)
    }
}
