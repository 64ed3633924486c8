package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JCommission
import ir.welveto.app.models.body.BShipmentData
import ir.welveto.app.request.ApiContext
import ir.welveto.app.payment.safe.commissionSafePayment
import ir.welveto.app.payment.safe.newDealSafePayment

/**
 * Runs the API calls related to shipment operations and publishes their results as live data.
 */
class ShipmentViewModel(private val application: Application) {

    /**
     * Success holds whatever newDealSafePayment returns, typed only as Any?.
     */
    private val shipmentLiveData: MutableLiveData<ApiResult<Any?>?> by lazy { MutableLiveData<ApiResult<Any?>?>() }
    val shipment: MutableLiveData<ApiResult<Any?>?> get() = shipmentLiveData

    /**
     * Kept apart from shipment so a commission lookup and a submission each keep their own state.
     */
    private val commissionLiveData: MutableLiveData<ApiResult<JCommission?>?> by lazy { MutableLiveData<ApiResult<JCommission?>?>() }
    val commission: MutableLiveData<ApiResult<JCommission?>?> get() = commissionLiveData

    /**
     * Submits a shipment to be processed.
     *
     * @param shipmentData The data for the shipment to be submitted.
     */
    fun submitShipment(shipmentData: BShipmentData) {
        // Loading comes first, then Success or Error from the same request.
        shipmentLiveData.setValue(ApiResult.Loading())
        ApiContext(application).newDealSafePayment(
            body = shipmentData,
            success = {
                shipmentLiveData.setValue(ApiResult.Success(it))
            },
            failure = {
                shipmentLiveData.setValue(ApiResult.Error())
            }
        )
    }

    /**
     * Fetches the commission for a shipment.
     *
     * @param data The payment data for which to fetch the commission.
     */
    fun fetchCommission(data: BShipmentData) {
        commissionLiveData.setValue(ApiResult.Loading())
        ApiContext(application).commissionSafePayment(
            body = data,
            success = {
                commissionLiveData.setValue(ApiResult.Success(it))
            },
            {
                // This lambda is passed by position after onSuccess. It sets Error, the same as
                // submitShipment's onError.
                commissionLiveData.setValue(ApiResult.Error())
            })
    }

}
