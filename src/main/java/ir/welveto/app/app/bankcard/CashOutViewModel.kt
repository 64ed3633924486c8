/*
 * Holds the cash-out screen's calls into the shared AppRepository, which it gets from Koin; reload
 * asks the repository to prepare a cash-out, and both request methods pass the four form fields
 * through unchanged.
 */
package ir.welveto.app.app.bankcard

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.response.JResPrepareCashOut
import ir.welveto.app.viewmodel.AppRepository
import org.koin.core.get

class CashOutViewModel(application: Application) : BaseViewModel(application) {

    val repository : AppRepository = get()

    fun reload() = repository.prepareCashOut()

    fun requestCashOut(nationalCode: String, name: String, amount: String, iban: String) {
        repository.requestCashOut(nationalCode, name, amount, iban)
    }

    /**
     * Only fetches the cash-out alert for these fields. The request itself
     * is sent by requestCashOut.
     */
    fun fetchCashOutAlert(nationalCode: String, name: String, amount: String, iban: String) {
        repository.fetchCashOutAlert(nationalCode, name, amount, iban)
    }

    /**
     * Nothing in this class assigns it, so it stays null until a caller sets it.
     */
    var cashOut: JResPrepareCashOut? = null
}
