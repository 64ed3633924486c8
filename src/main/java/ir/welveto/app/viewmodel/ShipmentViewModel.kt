package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.t
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JCommission
import ir.welveto.app.models.body.BShipmentData
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.payment.safe.commissionSafePayment
import ir.welveto.app.request.payment.safe.newDealSafePayment

/**
 * Runs the API calls related to shipment operations and publishes their results as live data.
 */
class ShipmentViewModel(private val application: Application) {

    /**
     * Success holds whatever newDealSafePayment returns, typed only as Any?.
     */
    private val shipmentLiveData: t<ApiResult<Any?>?> by lazy { t<ApiResult<Any?>?>() }
    val shipment: t<ApiResult<Any?>?> get() = shipmentLiveData

    /**
     * Kept apart from shipment so a commission lookup and a submission each keep their own state.
     */
    private val commissionLiveData: t<ApiResult<JCommission?>?> by lazy { t<ApiResult<JCommission?>?>() }
    val commission: t<ApiResult<JCommission?>?> get() = commissionLiveData

    /**
     * Submits a shipment to be processed.
     *
     * @param shipmentData The data for the shipment to be submitted.
     */
    fun submitShipment(shipmentData: BShipmentData) {
        // Loading comes first, then Success or Error from the same request.
        shipmentLiveData.o(ApiResult.Loading())
        newDealSafePayment(
            context = ApiContext(application),
            data = shipmentData,
            onSuccess = {
                shipmentLiveData.o(ApiResult.Success(it))
            },
            onError = {
                shipmentLiveData.o(ApiResult.Error())
            }
        )
    }

    /**
     * Fetches the commission for a shipment.
     *
     * @param data The payment data for which to fetch the commission.
     */
    fun fetchCommission(data: BShipmentData) {
        commissionLiveData.o(ApiResult.Loading())
        commissionSafePayment(
            context = ApiContext(application),
            data = data,
            onSuccess = {
                commissionLiveData.o(ApiResult.Success(it))
            },
            {
                // This lambda is passed by position after onSuccess. It sets Error, the same as
                // submitShipment's onError.
                commissionLiveData.o(ApiResult.Error())
            })
    }

}
