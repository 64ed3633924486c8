/*
 * Makes a required filter list Parcelable by writing its size and then each filter, and reading
 * them back in the same order.
 */
package ir.welveto.app.models.response

import android.os.Parcel
import android.os.Parcelable

import ir.welveto.app.models.JFilter

data class JResFilter(
    val filters: MutableList<JFilter>,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flag: Int) {
        // The count goes first because createFromParcel reads it to know how many filters follow.
        parcel.writeInt(filters.size)
        filters.forEach { filter ->
            filter.writeToParcel(parcel, 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<JResFilter> {
        override fun createFromParcel(parcel: Parcel): JResFilter {
            val size = parcel.readInt()
            // If the size is 0, nothing is read and the list comes back empty.
            val filters = ArrayList<JFilter>(size).apply {
                repeat(size) {
                    // This must stay in step with filter.writeToParcel, since each filter is read
                    // back in the order it was written.
                    add(JFilter.CREATOR.createFromParcel(parcel))
                }
            }
            return JResFilter(
                filters = filters
            )
        }

        override fun newArray(size: Int): Array<JResFilter?> {
            return arrayOfNulls(size)
        }
    }
}
