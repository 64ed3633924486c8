/*
 * Mutable address holder where only address and postalCode are required; every other field
 * defaults to null.
 */
package ir.welveto.app.models.body

data class BAddress(
    var addressId: String? = null,
    var address: String,
    var adTitle: String? = null,
    var description: String? = null,
    var postalCode: String,
    var cityId: String? = null,
    var regionId: String? = null,
    var lt: Double? = null,
    var ln: Double? = null
)
