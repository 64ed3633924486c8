/*
 * Carries a bot decoded by Gson and lets it pass between Android components through a Parcel.
 * writeToParcel writes id and name as strings, then puts each nullable Boolean or the avatar
 * behind a presence flag. CREATOR reads the same values back in exactly that order, so any change
 * to one side must be mirrored in the other.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class JBot(
    @SerializedName("_id")
    val id: String,
    val name: String? = null,
    val description: Boolean? = null,
    val chatAvailable: Boolean? = null,
    var avatar: JMedia? = null,
    val isVerified: Boolean? = null,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<JBot> {
            override fun createFromParcel(source: Parcel): JBot {
                // Each flag of 0 yields null; otherwise the next int or JMedia is read. For
                // example, the ints 1, 0 give false.
                return JBot(
                    source.readString()!!,
                    source.readString(),
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) JMedia.CREATOR.createFromParcel(source) else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null
                )
            }

            override fun newArray(size: Int): Array<JBot?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Each nullable value is preceded by a presence flag (1 = present, 0 = null)
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        description?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: run {
            dest.writeInt(0)
        }
        chatAvailable?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: run {
            dest.writeInt(0)
        }
        avatar?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: run {
            dest.writeInt(0)
        }
        isVerified?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: run {
            dest.writeInt(0)
        }
    }

}
