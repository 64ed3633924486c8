/*
 * Gives the payment screen the buy and app repositories and an address list. pay hands the given
 * BPay body to BuyRepository.basketInquiry and returns nothing itself.
 */
package ir.welveto.app.app.buy

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.body.BPay
import ir.welveto.app.models.user.JAddress
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.BuyRepository
import org.koin.core.get

class PayViewModel(application: Application) : BaseViewModel(application) {

    // Repositories
    val shopRepository: BuyRepository = get()
    val payRepository: AppRepository = get()

    /**
     * Starts empty and is not filled by this class.
     */
    val addresses: ArrayList<JAddress> = arrayListOf()


    // Api methods
    fun pay(payBody: BPay) {
        shopRepository.basketInquiry(payBody)
    }
}
