/*
 * Registers a card for safe payment through one shared LiveData. Its value moves from Loading to
 * Success, or to Error.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.request.ApiContext
import ir.welveto.app.payment.safe.activateSafePayment

class CardViewModel(private var application: Application) {
    /**
     * Created on first access and then reused. Every registerCard call writes to this same stream,
     * so a later call's result replaces an earlier one.
     */
    val cardLiveData by lazy { MutableLiveData<ApiResult<Any>>() }

    fun registerCard(alias: String, cardNumber: String, nationalCode: String) {
        cardLiveData.value = ApiResult.Loading()

        // On failure this posts an Error built with no arguments, so observers get no code or
        // message from this call.
        ApiContext(application).activateSafePayment(
            alias,
            cardNumber,
            nationalCode,
            success = {
                cardLiveData.value = ApiResult.Success(it)
            },
            failure = {
                cardLiveData.value = ApiResult.Error()
            }
        )

    }
}
