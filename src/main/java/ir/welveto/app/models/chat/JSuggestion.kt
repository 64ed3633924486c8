/*
 * A chat suggestion with an id, which Gson fills from the JSON key "_id", and its text, made
 * Parcelable so it can be passed between Android components.
 */
package ir.welveto.app.models.chat

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JSuggestion(
    @SerializedName("_id") val id:String,
    val text:String
):Parcelable{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JSuggestion> {
        override fun createFromParcel(parcel: Parcel): JSuggestion {
            // Reads id and then text, matching writeToParcel's order; a null string throws via !!.
            return JSuggestion(
                parcel.readString()!!
                , parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<JSuggestion?> {
            return arrayOfNulls(size)
        }
    }
}
