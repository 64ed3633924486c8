/*
 * Holds bank-card screen state: it reads the optional card and network image URLs from the stored
 * theme config once at creation and forwards fetch, add and delete requests to the repository,
 * whose LiveData carries the results back to the screen.
 */
package ir.welveto.app.app.bankcard

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.viewmodel.AppRepository
import org.koin.core.get

class BankCardViewModel(application: Application) : BaseViewModel(application) {
    val repository: AppRepository = get()

    var bankCardImageUrl = ""
        private set
        get() {
            return field
        }

    var bankNetworkImageUrl = ""
        private set
        get() {
            return field
        }

    init {
        val appConfigSharedPref: AppConfigSharedPref = get()
        val appData = appConfigSharedPref.themeData
        // A null or empty image map, or a missing key, leaves the URL empty, which the fragment
        // treats as no image.
        if (appData?.img?.isNotEmpty() == true) {
            bankCardImageUrl = appData?.img?.get("bankCard")?.toMediaUrl() ?: ""
            bankNetworkImageUrl = appData?.img?.get("bankNetwork")?.toMediaUrl() ?: ""
        }
    }

    fun fetchCards() {
        repository.fetchBankCards()
    }

    fun addCard(cardNumber: String) {
        repository.createCard(cardNumber)
    }
    fun deleteCard(cardId: String) {
        repository.deleteCard(cardId)
    }
}
