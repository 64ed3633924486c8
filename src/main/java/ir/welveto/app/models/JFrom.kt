/*
 * Holds an id, a name and an optional JMedia avatar, and writes them to a Parcel. The two strings
 * go first, then a 1 or 0 flag, then the avatar's own parcel data only when the flag is 1. Creator
 * reads in that same order, so any field change must update writeToParcel and createFromParcel
 * together.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JFrom(
    @SerializedName("_id")
    var id: String? = null,
    var name: String? = null,
    var avatar: JMedia? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(id)
            writeString(name)
            if (avatar != null) {
                writeInt(1)
                avatar!!.writeToParcel(this, 0)
            } else
                writeInt(0)

        }
    }

    class Creator : Parcelable.Creator<JFrom> {
        override fun createFromParcel(parcel: Parcel): JFrom {
            return JFrom(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) JMedia.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<JFrom?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
