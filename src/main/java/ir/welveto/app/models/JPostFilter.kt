/*
 * Carries one filter applied to a post. Gson fills it, with three fields renamed from the JSON
 * keys _id, city and region, and it can be written to and rebuilt from an Android Parcel.
 * writeToParcel and CREATOR.createFromParcel must handle fields in the same order, ending with the
 * point list prefixed by its size. getFilterPair turns the filter into a label and display-text
 * pair, choosing the text by filterType.
 */
package ir.welveto.app.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import ir.welveto.app.R
import ir.welveto.app.util.formatPrice
import ir.welveto.app.util.getDynamicString

data class JPostFilter(
        @SerializedName("_id")
        val id: String,
        val filterName: String,
        val filterType: Int,
        val filterUnit: String? = null,
        var name: String? = null,
        val value: Long,
        val valueText: String? = null,

        val cityName: String,
        @SerializedName("city")
        val cityId: String,

        val regionName: String,
        @SerializedName("region")
        val regionId: String,

        val point: List<Double>):Parcelable{
    /**
     * Reads fields in exactly the order writeToParcel writes them, so reordering either side
     * shifts every later read onto the wrong field.
     */
    companion object CREATOR : Parcelable.Creator<JPostFilter> {
        override fun createFromParcel(parcel: Parcel): JPostFilter {
            val id = parcel.readString()
            val filterName = parcel.readString()
            val filterType = parcel.readInt()
            val filterUnit = parcel.readString()
            val name = parcel.readString()
            val value = parcel.readLong()
            val valueText = parcel.readString()
            val cityName = parcel.readString()
            val cityId = parcel.readString()
            val regionName = parcel.readString()
            val regionId = parcel.readString()
            val point = mutableListOf<Double>()
            // The count written before the doubles bounds the loop: a count of 2 gives the range
            // 1..2 and reads two doubles, while 0 gives an empty range and leaves point empty.
            for (i in 1..parcel.readInt())
                point.add(parcel.readDouble())

            return JPostFilter(id, filterName, filterType, filterUnit, name, value, valueText,
                    cityName, cityId, regionName, regionId, point)
        }

        override fun newArray(size: Int): Array<JPostFilter?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * The first element is always filterName for the four known types; an unmatched filterType
     * returns the initial pair of two empty strings.
     */
    fun getFilterPair(context: Context): Pair<String?, String?> {
        var res: Pair<String?, String?> = Pair("", "")
        when (filterType) {
            JFilter.COMBO -> res = Pair(filterName, name ?: "")
            // Any positive value selects the accept string; zero or a negative value selects the
            // cancel string.
            JFilter.SWITCH -> res = Pair(filterName,
                    context.getDynamicString(if (value > 0) R.string.act_accept_secondary else
                        R.string.act_cancel_secondary))
            // The unit is appended after a single space only when filterUnit is non-null, so a
            // null unit leaves just the formatted price.
            JFilter.RANGE -> res = Pair(filterName,
                    "${value.formatPrice()}${if (filterUnit != null) " $filterUnit" else ""}")
            JFilter.LOCATION -> res = Pair(filterName, "$cityName، $regionName")
        }
        return res
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(id)
            writeString(filterName)
            writeInt(filterType)
            writeString(filterUnit)
            writeString(name)
            writeLong(value)
            writeString(valueText)
            writeString(cityName)
            writeString(cityId)
            writeString(regionName)
            writeString(regionId)
            // The size goes first so createFromParcel knows how many doubles to read back.
            writeInt(point.size)
            for (i in point)
                writeDouble(i)
        }
    }
}
