/*
 * Carries a chosen city, an optional region and a map coordinate between Android components as a
 * Parcelable. writeToParcel writes the city, then a flag int and the region only when present,
 * then the LatLng. The Creator reads in that same order, so the two must change together.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable
import com.mapbox.mapboxsdk.geometry.LatLng

data class LocationData(var city: JRegion,
                   var region: JRegion?,
                   var latLng:LatLng) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        city.writeToParcel(parcel,0)
        // a leading 1 or 0 marks whether the optional region follows
        region?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel,0)
        }?:run{
            parcel.writeInt(0)
        }
        parcel.writeParcelable(latLng,flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocationData> = Creator()
    }

    class Creator: Parcelable.Creator<LocationData>{
        override fun createFromParcel(parcel: Parcel): LocationData {
            // A non-zero flag means a region was written next; otherwise region is null.
            return LocationData(JRegion.CREATOR.createFromParcel(parcel),if (parcel.readInt() != 0)JRegion.CREATOR.createFromParcel(parcel) else null,parcel.readParcelable(LocationData::class.java.classLoader))
        }

        override fun newArray(size: Int): Array<LocationData?> = arrayOfNulls(size)

    }

}
