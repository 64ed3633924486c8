/*
 * Declares a lookup of the region containing a coordinate, optionally limited to one city.
 */
package ir.welveto.app.app.scenarios.location

interface RegionRepository {
    fun fetchRegionByLatLng(
        lat: Double,
        lng: Double,
        cityId: String? = null
    )
}
