/*
 * Holds a pi string and a list of Options and writes both into an Android Parcel by hand.
 * writeToParcel writes pi, then the option count, then each option in order; CREATOR reads them
 * back in that same order, so both sides must change together.
 */
package ir.welveto.app.models.body

import android.os.Parcel
import android.os.Parcelable

data class BDelivery(
    var pi: String,
    val options: List<Options>,
):Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pi)
        // The count tells the reader how many option blocks follow, e.g. 2 then two blocks of five
        // ints.
        parcel.writeInt(options.size)
        options.forEach {
            it.writeToParcel(parcel,0)
        }
    }
    data class Options(
        val weight: Int,
        val businessRegion: Int,
        val type: Int,
        val fixedPrice: Int,
        val packable: Boolean
    ):Parcelable{
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(weight)
            parcel.writeInt(businessRegion)
            parcel.writeInt(type)
            parcel.writeInt(fixedPrice)
            // Stored as 1 or 0; the reader treats any nonzero int as true.
            parcel.writeInt(if (packable) 1 else 0)

        }
        companion object CREATOR : Parcelable.Creator<Options> {
            override fun createFromParcel(parcel: Parcel): Options {
                return Options(parcel)
            }

            override fun newArray(size: Int): Array<Options?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        constructor(parcel: Parcel):this(
            weight = parcel.readInt(),
            businessRegion = parcel.readInt(),
            type = parcel.readInt(),
            fixedPrice = parcel.readInt(),
            packable =  parcel.readInt() != 0
            )

    }
    companion object CREATOR: Parcelable.Creator<BDelivery> {
        override fun createFromParcel(parcel: Parcel): BDelivery {
            return BDelivery(
                pi = parcel.readString()!!,
                options = arrayListOf<Options>().apply {
                    var size = parcel.readInt()
                    // Counts down the size written before the options; a size of 0 yields an empty
                    // list.
                    while (size!=0) {
                        add(Options.createFromParcel(parcel))
                        size--
                    }

                }
            )
        }
        override fun newArray(size: Int): Array<BDelivery?> {
            return arrayOfNulls(size)
        }


    }

}
