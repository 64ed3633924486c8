/*
 * Carries a notification's title, text, business id and optional dialog and request details
 * between Android components by writing each field to a Parcel, which the creator reads back in
 * the same order.
 */
package ir.welveto.app.models.view

import android.os.Parcel
import android.os.Parcelable

data class LocalNotifData(
    var title: String,
    var text: String,
    var dialogId: String? = null,
    var dialogType: Int? = null,
    var businessId: String,
    var requestId: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeString(dialogId)
        // a presence flag precedes the nullable dialog type
        val dialogType = dialogType
        // The flag lets a null type be told apart on read: 5 writes 1 then 5, while null writes
        // only 0.
        if (dialogType != null) {
            parcel.writeInt(1)
            parcel.writeInt(dialogType)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(businessId)
        parcel.writeString(requestId)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LocalNotifData> {
            // Reads must follow the write order exactly; title, text and businessId are asserted
            // non-null, so a null there throws.
            override fun createFromParcel(parcel: Parcel) = LocalNotifData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt().run { if (this != 0) parcel.readInt() else null },
                parcel.readString()!!,
                parcel.readString()
            )

            override fun newArray(size: Int): Array<LocalNotifData?> = arrayOfNulls(size)
        }
    }
}
