/*
 * Holds a business search result, with JSON "_id" mapped onto id, plus helpers that pick one
 * service and turn point into map coordinates.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName
import com.mapbox.mapboxsdk.geometry.LatLng

data class JSearchBusinessDetail(
    @SerializedName("_id")
    val id: String,
    val avatar: JMedia,
    val bots: List<Any>,
    val description: String,
    val isProv: Boolean,
    val media: List<JMedia>? = null,
    val name: String,
    val point: List<Double>?,
    val rate: Float? = null,
    val region: JRegion,
    val city: JRegion,
    val address: String,
    val rvCount: Int,
    val rvInfo: Map<String, Int>? = null,
    val service: JService? = null,
    val services: ArrayList<JService> = arrayListOf(),
    val status: Int,
    val user: JUser,
    val isVerified: Boolean? = null,
    val contract: JContract? = null,
) {
    /**
     * Prefers service; otherwise takes the first entry of services, and is null when both are
     * absent.
     */
    val properService: JService? get() = service ?: services.takeIf { it.isNotEmpty() }?.get(0)
    /**
     * Reads point as [longitude, latitude], so [51.4, 35.7] gives LatLng(35.7, 51.4); a null point
     * or one with fewer than two values gives null.
     */
    fun latLng(): LatLng? {
        return point?.takeIf { it.size > 1 }?.let {
            return@let LatLng(it[1], it[0])
        }
    }
}
