/*
 * Carries four optional strings and an optional JApiCall, and makes them Parcelable. The nested
 * apiCall is written as a presence int followed, when present, by the JApiCall's own three
 * strings, so both classes' read and write orders must stay in step.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

data class JAction(val name: String? = null,
                   val url: String? = null,
                   val backColor: String? = null,
                   val textColor: String? = null,
                   val apiCall: JApiCall? = null):Parcelable {
    /**
     * Any nonzero flag makes JApiCall read its three strings from the current position of this
     * same parcel.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt().let { if (it==0) null else JApiCall.CREATOR.createFromParcel(parcel) }) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(url)
        parcel.writeString(backColor)
        parcel.writeString(textColor)
        if (apiCall == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            // The nested call is always written with flags 0, whatever flags this method received.
            apiCall.writeToParcel(parcel, 0)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JAction> {
        override fun createFromParcel(parcel: Parcel): JAction {
            return JAction(parcel)
        }

        override fun newArray(size: Int): Array<JAction?> {
            return arrayOfNulls(size)
        }
    }
}
