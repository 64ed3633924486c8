/*
 * Holds a price range as two strings, minPrice and maxPrice, together with the available shipment
 * types.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JShipmentType

data class JResSafePaymentPrepare(
    val minPrice: String,
    val maxPrice: String,
    val shippingTypes: List<JShipmentType>
)
