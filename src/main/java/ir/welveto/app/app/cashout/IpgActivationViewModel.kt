/*
 * Gets its repositories from Koin and keeps the IBAN info chosen by the fragment. Both calls only
 * start repository work; the fragment reads the results from the repository's live data.
 */
package ir.welveto.app.app.cashout

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.JIban
import ir.welveto.app.models.body.BIpgActivation
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.BuyRepository

class IpgActivationViewModel(application: Application) : BaseViewModel(application) {

    val ipgRepository: BuyRepository = getKoin().get()
    val userSession: AppRepository = getKoin().get()
    /**
     * Set from the ipgMine result and read when building the submitted IBAN.
     */
    var selectedIban: JIban? = null

    fun submitActivation(body: BIpgActivation) {
        ipgRepository.ipgActivate(body)
    }

    fun fetchIpgMine() {
        ipgRepository.ipgMine()
    }
}
