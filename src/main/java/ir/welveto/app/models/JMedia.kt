/*
 * Describes a media item read by Gson and passed between Android components as a Parcelable.
 * writeToParcel and CREATOR must keep the exact same field order, and each nullable number and the
 * nested JMediaInfo is preceded by a 1/0 presence flag.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class JMedia(@SerializedName("_id")
                  var id: String? = null,
                  var caption: String? = null,
                  var hash: String? = null,
                  var size: Int? = null,
                  var type: Int? = null,
                  var mimeType: String? = null,
                  @SerializedName("i")
                  var info: JMediaInfo? = null) : Parcelable {
    /**
     * True only for JPEG or PNG MIME types; a null or any other type gives false.
     */
    val isImage get() = mimeType == "image/jpeg" || mimeType == "image/png"
    override fun describeContents() = 0x0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        //strings
        dest.writeString(id)
        dest.writeString(caption)
        dest.writeString(hash)
        //size
            if (size != null) {
                // Flag 1 tells the reader a value follows; flag 0 alone stands for null.
                dest.writeInt(1)
                dest.writeInt(size!!)
            } else dest.writeInt(0)
            //type
            if (type != null) {
                dest.writeInt(1)
                dest.writeInt(type!!)
            } else dest.writeInt(0)
            //mime type
            dest.writeString(mimeType)
            //info
            if (info != null) {
                dest.writeInt(1)
                // Info fields go inline into this same parcel, right after its flag.
                info!!.writeToParcel(dest, 0)
            } else dest.writeInt(0)
        }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JMedia> = object : Parcelable.Creator<JMedia> {
            // Arguments are evaluated left to right, so reads follow the write order; for example,
            // a size flag of 0 makes size null and the next int read is the type flag.
            override fun createFromParcel(source: Parcel) = JMedia(source.readString(),
                    source.readString(), source.readString(), if (source.readInt() != 0) source.readInt() else null,
                    if (source.readInt() != 0) source.readInt() else null,
                    source.readString(), if (source.readInt() != 0) JMediaInfo.CREATOR.createFromParcel(source) else null)
            override fun newArray(size: Int): Array<JMedia?> {
                return arrayOfNulls(size)
            }
        }
    }
}
