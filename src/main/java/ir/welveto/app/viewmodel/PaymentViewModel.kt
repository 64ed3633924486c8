package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JPaymentInfo
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.getPaymentInfo

/**
 * Runs the API calls related to payment operations and publishes their results as live data.
 */
class PaymentViewModel(private val application: Application) {

    /**
     * Shared by every loadPayment call. Overlapping calls with different IDs write to the same
     * holder, and nothing here ties a result to its paymentId.
     */
    private val paymentLiveData: MutableLiveData<ApiResult<JPaymentInfo>?> by lazy { MutableLiveData<ApiResult<JPaymentInfo>?>() }
    val payment: MutableLiveData<ApiResult<JPaymentInfo>?> get() = paymentLiveData

    /**
     * Loads the payment information for a specific payment.
     *
     * @param paymentId The ID of the payment to load.
     */
    fun loadPayment(paymentId: String) {
        // Loading is given before the request starts, so it comes before the outcome of this call.
        paymentLiveData.setValue(ApiResult.Loading())
        ApiContext(application).getPaymentInfo(
            paymentId = paymentId,
            success = {
                paymentLiveData.setValue(ApiResult.Success(it))
            },
            failure = {
                paymentLiveData.setValue(ApiResult.Error())
            },
        )
    }
}
