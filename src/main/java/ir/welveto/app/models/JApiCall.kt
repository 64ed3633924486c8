/*
 * Describes an HTTP call as three non-null strings (body, method and url) and makes it Parcelable,
 * writing and reading them in that order.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

data class JApiCall(val body: String,
                    val method: String,
                    val url: String):Parcelable {
    /**
     * The !! throws a NullPointerException if any of the three reads returns null.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(body)
        parcel.writeString(method)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JApiCall> {
        override fun createFromParcel(parcel: Parcel): JApiCall {
            return JApiCall(parcel)
        }

        override fun newArray(size: Int): Array<JApiCall?> {
            return arrayOfNulls(size)
        }
    }
}
