/*
 * Carries an address with optional title, description and postal code, city and region JRegion
 * values, a list of coordinates and a business string, and sends it through Android Parcels.
 * writeToParcel writes fields in a fixed order, and CREATOR reads them back in that same order, so
 * a change to one side must be matched in the other.
 */
package ir.welveto.app.models.user

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import ir.welveto.app.models.CREATOR
import ir.welveto.app.models.JRegion

import java.util.ArrayList

data class JAddress(
    @SerializedName("_id")
    val id: String,
    val addressTitle: String? = null,
    val address: String,
    val description: String? = null,
    val postalCode: String? = null,
    val city: JRegion,
    val region: JRegion,
    val point: List<Double>,
    val business: String
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.writeString(id)
        parcel.writeString(addressTitle)
        parcel.writeString(address)
        parcel.writeString(description)
        parcel.writeString(postalCode)
        // City is written before region, and createFromParcel reads them with JRegion.CREATOR in
        // that order.
        city.writeToParcel(parcel,0)
        region.writeToParcel(parcel,0)
        // The size goes first so the reader knows how many doubles follow; for example, [51.4,
        // 35.7] is written as 2, 51.4, 35.7.
        parcel.writeInt(point.size)
        point.forEach {
            parcel.writeDouble(it)
        }
        parcel.writeString(business)
    }

    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<JAddress>{
            override fun createFromParcel(parcel: Parcel): JAddress {
                // Each !! read throws NullPointerException if the string in that slot comes back
                // null.
                return JAddress(
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    JRegion.CREATOR.createFromParcel(parcel),
                    JRegion.CREATOR.createFromParcel(parcel),
                    parcel.readInt().let { size ->
                        ArrayList<Double>(size).apply {
                            // The loop reads exactly size doubles, and none when size is 0.
                            var count = size
                            while (count !=0) {
                                add(parcel.readDouble())
                                count--
                            }
                        }
                    },
                    parcel.readString()!!
                )
            }

            override fun newArray(p0: Int): Array<JAddress?> {
                return arrayOfNulls(p0)
            }
        }
    }
}
