/*
 * Carries display attributes for a tag: colors, fonts, an icon and its text. It is parcelable by
 * hand, writing and reading its seven strings in one fixed order.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

data class JInfoTag(
    val backColor: String,
    val color: String,
    val font: String,
    val icon: String,
    val iconChar: String,
    val iconFont: String,
    val text: String
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The field order here must match the argument order in createFromParcel, since a parcel is
     * read back sequentially.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(backColor)
        writeString(color)
        writeString(font)
        writeString(icon)
        writeString(iconChar)
        writeString(iconFont)
        writeString(text)
    }

    companion object CREATOR : Parcelable.Creator<JInfoTag> {
        /**
         * The non-null assertions match the constructor's non-null parameters, which writeToParcel
         * always writes.
         */
        override fun createFromParcel(parcel: Parcel): JInfoTag {
            return JInfoTag(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<JInfoTag?> = arrayOfNulls(size)
    }


}
