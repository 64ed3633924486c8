/*
 * Describes one inventory variant as a list of filter id/value pairs with its stock count and
 * price. Both this class and its nested Filter parcel themselves by hand. The outer class writes
 * its filters inline, after a count, so they can be rebuilt in order. Two helpers flatten the
 * filters into strings: one is a query-like key built from ids and values, the other is a readable
 * label built from names.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class JInventoryFilter(
    @SerializedName("_id")
    var id: String? = null,
    val filters: ArrayList<Filter>,
    var inventory: Int = 0,
    var price: Long = 0
) :
    Parcelable {

    /**
     * Renaming the getter avoids a JVM signature clash with getFiltersNameCombination(), which
     * would otherwise also compile to that name.
     */
    @get:JvmName("filtersNameCombinationText")
    val filtersNameCombination get() = getFiltersNameCombination()

    data class Filter(
        @SerializedName("_id")
        val id: String,
        var name: String? = null,
        val value: Long
    ) : Parcelable {
        override fun describeContents(): Int = 0

        // Writes id, name and value in the same order createFromParcel reads them; name may be
        // null and is read back as such.
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(id).also {
            dest.writeString(name)
            dest.writeLong(value)
        }

        companion object CREATOR : Parcelable.Creator<Filter> {
            override fun createFromParcel(parcel: Parcel): Filter {
                return Filter(
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readLong()
                )
            }

            override fun newArray(size: Int): Array<Filter?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * The filter count is written before the filters so createFromParcel knows how many nested
     * Filter records to read before inventory and price.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(id).also {
        dest.writeInt(filters.size)
        for (filter in filters) {
            filter.writeToParcel(dest, 0)
        }
        dest.writeInt(inventory)
        dest.writeLong(price)
    }

    companion object CREATOR : Parcelable.Creator<JInventoryFilter> {
        override fun createFromParcel(parcel: Parcel): JInventoryFilter {
            val id = parcel.readString()
            val sizeFilters = parcel.readInt()
            // The list is presized to the count read from the parcel.
            val filters = ArrayList<Filter>(sizeFilters)
            repeat(sizeFilters) {
                filters.add(Filter.createFromParcel(parcel))
            }
            val inventory = parcel.readInt()
            val price = parcel.readLong()
            return JInventoryFilter(id, filters, inventory, price)
        }

        override fun newArray(size: Int): Array<JInventoryFilter?> = arrayOfNulls(size)
    }

    /**
     * Joins id=value pairs with "&"; for filters (a,1),(b,2) the result is "a=1&b=2", and an empty
     * list gives "".
     */
    fun getClientSideId(): String {
        var id = ""
        filters.forEachIndexed { index, filter ->
            id += (if (index == 0) "" else "&") + filter.id + "=" + filter.value
        }
        return id
    }
    /**
     * Joins names with " / ", so names "Red" and "XL" give "Red / XL"; a null name appears as the
     * text "null" through string concatenation.
     */
    fun getFiltersNameCombination(): String {
        var combination = ""
        filters.forEachIndexed { index, filter ->
            combination += (if(index == 0) "" else " / ") + filter.name
        }
        return combination
    }
}
