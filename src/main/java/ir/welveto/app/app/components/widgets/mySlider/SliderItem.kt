/*
 * Describes one slider image as four strings: link, optional redirect, full-quality query and
 * optional preview query. It is Parcelable and writes and reads these strings in the same fixed
 * order.
 */
package ir.welveto.app.app.components.widgets.mySlider

import android.os.Parcel
import android.os.Parcelable

data class SliderItem(
    val imageLink: String,
    val redirectLink: String?,
    val imageQuality:String = "?pt=m1000",
    val imageBlurQuality: String? = null
):Parcelable {
    class SliderItemCreator : Parcelable.Creator<SliderItem> {
        override fun createFromParcel(parcel: Parcel): SliderItem {
            // The read order must match writeToParcel. imageLink and imageQuality are asserted
            // non-null, so a parcel holding null in either slot throws.
            return SliderItem(parcel.readString()!!, parcel.readString(),parcel.readString()!!,parcel.readString())
        }

        override fun newArray(size: Int): Array<SliderItem?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "MSliderItem(imageLink=$imageLink, redirectLink=$redirectLink, imageQuality=$imageQuality, imageBlurQuality=$imageBlurQuality)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.imageLink)
        parcel.writeString(this.redirectLink)
        parcel.writeString(this.imageQuality)
        parcel.writeString(this.imageBlurQuality)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SliderItem> = SliderItemCreator()
    }

}
