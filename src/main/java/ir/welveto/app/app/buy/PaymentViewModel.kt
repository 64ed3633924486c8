/*
 * Hands the Koin-provided BuyRepository to the payment screen and forwards pay bodies to it.
 * Results are not returned; callers observe the repository's live data instead.
 */
package ir.welveto.app.app.buy

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.body.BPay
import ir.welveto.app.viewmodel.BuyRepository
import org.koin.core.get

class PaymentViewModel(application: Application) : BaseViewModel(application) {
    val paymentRepository: BuyRepository = get()
    fun previewPayment(payBody: BPay) {
        paymentRepository.basketInquiry(payBody)
    }

    fun submitPayment(payBody: BPay) {
        paymentRepository.basketPay(payBody)
    }

}
