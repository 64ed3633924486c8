package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResSafePaymentPrepare
import ir.welveto.app.request.ApiContext
import ir.welveto.app.payment.safe.prepareSafePayment

/**
 * Runs the API calls related to SafePayment operations and publishes their results as live data.
 */
class SafePaymentViewModel(private val application: Application) {

    /**
     * One holder is shared by every call. It starts empty, so observers see null until the first
     * preparePayment.
     */
    private val preparePaymentLiveData: MutableLiveData<ApiResult<JResSafePaymentPrepare>?> by lazy { MutableLiveData<ApiResult<JResSafePaymentPrepare>?>() }
    val prepareSafePaymentStatus: MutableLiveData<ApiResult<JResSafePaymentPrepare>?> get() = preparePaymentLiveData

    /**
     * Prepares a SafePayment payment.
     *
     * @param dialogId The ID of the dialog to pay for.
     */
    fun preparePayment(dialogId: String) {
        // Loading is given before the request is made, so it comes before the Success or Error
        // from the same call.
        preparePaymentLiveData.setValue(ApiResult.Loading())
        ApiContext(application).prepareSafePayment(
            dialogId = dialogId,
            success = {
                preparePaymentLiveData.setValue(ApiResult.Success(it))
            },
            failure = { preparePaymentLiveData.setValue(ApiResult.Error()) }
        )
    }
}
