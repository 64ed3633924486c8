/*
 * Holds one shipment offer's dialog id, title, description, price, shipment type and time, and
 * rule text, and moves it through Android Parcels. writeToParcel writes the seven fields in a
 * fixed order and CREATOR.createFromParcel reads them back in that same order, so the two must
 * always change together.
 */
package ir.welveto.app.models.body

import android.os.Parcel
import android.os.Parcelable

data class BShipmentData(
    val dialogId:String
    , val title: String
    , val descript: String
    , val price: String
    , val shippmentType: Pair<Int, String>
    , val shippmentTime: Pair<Int, String>
    , val ruleDescription: String
):Parcelable{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dialogId)
        parcel.writeString(title)
        parcel.writeString(descript)
        parcel.writeString(price)
        // Pairs go in as Serializable objects, which Kotlin's Pair implements, and come back
        // through readSerializable with a cast.
        parcel.writeSerializable(shippmentType)
        parcel.writeSerializable(shippmentTime)
        parcel.writeString(ruleDescription)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BShipmentData> {
        override fun createFromParcel(parcel: Parcel): BShipmentData {
            // Each readString is asserted non-null with !!, so a null string in the parcel throws
            // here instead of building an object.
            return BShipmentData(
                parcel.readString()!!
                , parcel.readString()!!
                , parcel.readString()!!
                , parcel.readString()!!
                , parcel.readSerializable() as Pair<Int,String>
                , parcel.readSerializable() as Pair<Int,String>
                , parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<BShipmentData?> {
            return arrayOfNulls(size)
        }
    }
}
