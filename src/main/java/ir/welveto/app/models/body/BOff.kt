/*
 * Holds an id, a list of nested OffFilter entries, amount, percent, start and end date strings,
 * status and two optional ints, with Gson mapping id to "_id" here and in OffFilter. It is
 * Parcelable, so it can travel through an Android Parcel. writeToParcel and the Parcel constructor
 * must handle fields in the same order. Each nullable number is preceded by a 1/0 presence int.
 * The filter list writes presence, size, then each element through OffFilter's own writeToParcel
 * and CREATOR.
 */
package ir.welveto.app.models.body

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class BOff(
    @SerializedName("_id")
    var id: String?,
    val filters: List<OffFilter>?,
    val amount: Long?,
    val percent: Int?,
    var startDate: String,
    var endDate: String,
    val status: Int?,
    var createdBy: Int? = null,
    var active: Int? = null
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to either side must
     * be mirrored in the other, or every later read shifts onto the wrong bytes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        // presence flag, then the element count, then each filter
        if (parcel.readInt() != 0) {
            // The size written after the presence flag sets how many OffFilter records follow; for
            // two filters the parcel holds 1, 2, then two (string, int) pairs.
            val size = parcel.readInt()
            val list = ArrayList<OffFilter>(size)
            // Each element is read through OffFilter's creator, matching the per-element
            // writeToParcel call on the writing side.
            repeat(size) { list.add(OffFilter.CREATOR.createFromParcel(parcel)) }
            list
        } else null,
        if (parcel.readInt() != 0) parcel.readLong() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString()!!,
        parcel.readString()!!,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null
    ) {
    }

    /**
     * A nullable number writes 1 and then its value, or only 0; for example, amount = 500 and
     * percent = null write 1, 500L, 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        if (filters != null) {
            parcel.writeInt(1)
            parcel.writeInt(filters.size)
            for (i in filters) {
                i.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (amount != null) {
            parcel.writeInt(1)
            parcel.writeLong(amount)
        } else {
            parcel.writeInt(0)
        }
        if (percent != null) {
            parcel.writeInt(1)
            parcel.writeInt(percent)
        } else {
            parcel.writeInt(0)
        }
        // The dates carry no presence flag because they are non-null, and the reading constructor
        // asserts them with !!.
        parcel.writeString(startDate)
        parcel.writeString(endDate)
        if (status != null) {
            parcel.writeInt(1)
            parcel.writeInt(status)
        } else {
            parcel.writeInt(0)
        }
        // Copying the mutable property to a local lets Kotlin smart-cast it to Int, which it will
        // not do on a var property.
        val createdBy = this.createdBy
        if (createdBy != null) {
            parcel.writeInt(1)
            parcel.writeInt(createdBy)
        } else {
            parcel.writeInt(0)
        }
        // Copied to a local for the same smart-cast reason as createdBy.
        val active = this.active
        if (active != null) {
            parcel.writeInt(1)
            parcel.writeInt(active)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * Returns 0 because no special contents, such as file descriptors, are flagged.
     */
    override fun describeContents(): Int {
        return 0
    }

    data class OffFilter(
        @SerializedName("_id")
        val id: String,
        val value: Int
    ) : Parcelable {
        /**
         * Reads id then value, matching writeToParcel below; id is asserted non-null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeInt(value)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android finds a Parcelable's creator through a static field named CREATOR, which naming
         * the companion CREATOR provides.
         */
        companion object CREATOR : Parcelable.Creator<OffFilter> {
            override fun createFromParcel(parcel: Parcel): OffFilter {
                return OffFilter(parcel)
            }

            override fun newArray(size: Int): Array<OffFilter?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Rebuilds BOff through the Parcel constructor, which in turn reads each nested filter through
     * OffFilter's creator.
     */
    companion object CREATOR : Parcelable.Creator<BOff> {
        override fun createFromParcel(parcel: Parcel): BOff {
            return BOff(parcel)
        }

        override fun newArray(size: Int): Array<BOff?> {
            return arrayOfNulls(size)
        }
    }
}
