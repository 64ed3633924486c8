/*
 * Region record read by Gson, with the JSON "_id" key mapped to id, and passed between Android
 * components as a Parcelable. Each region may nest its parent region. latLng turns the coordinate
 * list into a Mapbox LatLng, and an extension exposes the generated CREATOR to Kotlin code.
 */
package ir.welveto.app.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlinx.android.parcel.Parcelize

/**
 * Because point defaults to an empty list, latLng() returns null until at least two coordinates
 * are set.
 */
@Parcelize
data class JRegion(@SerializedName("_id")
                        var id          : String? = null,

                        var name        : String? = null,
                        var type        : Int? = null,
                        val point       : List<Double>? = ArrayList(),
                        var parent      : JRegion? = null) : Parcelable {

    // point is stored as [longitude, latitude]
    fun latLng() = if (point != null && point.size > 1) LatLng(point[1], point[0]) else null

    /**
     * This companion must exist for the CREATOR extension below, which is declared on
     * JRegion.Companion.
     */
    companion object {
        const val REGION_TYPE_STATE         = 0
        const val REGION_TYPE_CITY          = 1
        const val REGION_TYPE_NEIGHBORHOOD  = 2
        const val CITY_TEHRAN_ID            = "5afc7cf89cf7594dac023687"
    }
}

// The @Parcelize CREATOR is generated for Java only; Kotlin readers reach it through this.
@Suppress("UNCHECKED_CAST")
val JRegion.Companion.CREATOR: Parcelable.Creator<JRegion>
    get() = JRegion::class.java.getField("CREATOR").get(null) as Parcelable.Creator<JRegion>
