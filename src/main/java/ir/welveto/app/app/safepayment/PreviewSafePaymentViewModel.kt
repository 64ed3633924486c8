/*
 * Hands shipment submission and commission lookup to a shared ShipmentViewModel obtained from
 * Koin, exposing its result streams to the fragment unchanged.
 */
package ir.welveto.app.app.safepayment

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.body.BShipmentData
import ir.welveto.app.viewmodel.ShipmentViewModel

class PreviewSafePaymentViewModel(app: Application) : BaseViewModel(app) {

    private val repository = getKoin().get<ShipmentViewModel>()
    val submitState = repository.shipment
    val commissionState = repository.commission
    /**
     * Set by the fragment from its arguments, and reading it first throws.
     */
    lateinit var shipmentData: BShipmentData

    fun submitPayment(data: BShipmentData) {
        repository.submitShipment(data)
    }

    fun calculateCommission(data: BShipmentData) {
        repository.fetchCommission(data)
    }
}
