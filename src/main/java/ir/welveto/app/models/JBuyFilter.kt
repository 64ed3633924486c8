/*
 * Parcelable buy filter holding a name, a list of inventory filters and the chosen value;
 * writeToParcel and Creator must handle the fields in the same order.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

data class JBuyFilter(val id: String? = null,
                      val name: String,
                      val filters: ArrayList<JInventoryFilter.Filter>,
                      var selectedFilterValue: Long) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the filter count before the items so createFromParcel knows how many to read back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeInt(filters.size)
        for (item in filters) {
            item.writeToParcel(dest, 0)
        }
        dest.writeLong(selectedFilterValue)
    }

    class Creator : Parcelable.Creator<JBuyFilter> {
        override fun createFromParcel(source: Parcel): JBuyFilter {
            val id = source.readString()
            val name = source.readString()!!
            val size = source.readInt()
            val filters = ArrayList<JInventoryFilter.Filter>(size)
            // Counts down from the stored size; a size of zero leaves filters empty.
            var i = size
            while (i != 0) {
                filters.add(JInventoryFilter.Filter.CREATOR.createFromParcel(source))
                i--
            }
            val selectedFilterValue = source.readLong()
            return JBuyFilter(id, name, filters, selectedFilterValue)
        }

        override fun newArray(size: Int): Array<JBuyFilter?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Android Parcelable mechanism looks
         * up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<JBuyFilter> = Creator()
    }
}
