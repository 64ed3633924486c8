/*
 * An id and title pair that can be passed between Android components as a Parcelable.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

data class JPicker(val id: String, val title: String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JPicker> = object : Parcelable.Creator<JPicker> {
            override fun createFromParcel(parcel: Parcel): JPicker {
                // Reads id and then title, in the order writeToParcel wrote them; a null string
                // read here throws at the non-null assertion.
                return JPicker(parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<JPicker?> {
                return arrayOfNulls(size)
            }

        }
    }
}
