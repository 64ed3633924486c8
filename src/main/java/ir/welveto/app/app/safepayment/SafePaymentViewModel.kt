/*
 * Holds the form state for the safe payment screen and connects it to a card repository and shared
 * preferences taken from Koin. Registration goes through the repository, whose cardLiveData is
 * exposed as the result stream, and the details saved after a success are stored and read back as
 * a BSafePaymentActive.
 */
package ir.welveto.app.app.safepayment

import androidx.lifecycle.MutableLiveData

import ir.welveto.app.app.base.KoinViewModel
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BSafePaymentActive
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.viewmodel.CardViewModel

import org.koin.core.KoinComponent

class SafePaymentViewModel : KoinViewModel(), KoinComponent {

    private val repository: CardViewModel = getKoin().get()
    private val sharedPref: MySharedPref = getKoin().get()

    /**
     * Same instance as the repository's field, so results of registerCard reach observers of this
     * property.
     */
    val resultLiveData: MutableLiveData<ApiResult<Any>>? = repository.cardLiveData

    var dialogId: String? = null
    var safePaymentTerms: String? = null

    /**
     * Written by the fragment's text watchers; all start false, so the submit button starts
     * disabled.
     */
    var cardNumberValid: Boolean = false
    var aliasValid: Boolean = false
    var nationalCodeValid: Boolean = false


    fun submitPayment(alias: String,cardNumber: String,nationalCode: String) {
        repository.registerCard(alias,cardNumber,nationalCode)
    }

    fun getActiveSafePayment():BSafePaymentActive?{
        return sharedPref.safePaymentActiveData
    }

    fun saveSafePaymentActive(alias: String,cardNumber: String,nationalCode: String){
        // Overwrites any earlier stored entry with the new details.
        sharedPref.safePaymentActiveData = BSafePaymentActive(alias,cardNumber,nationalCode)
    }
}
