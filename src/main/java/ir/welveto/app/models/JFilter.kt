/*
 * Holds a filter's definition together with the user's current selection for it, and passes both
 * between Android components through Parcel. writeToParcel lays the fields out in constructor
 * order and puts a 1 or 0 int flag before each nullable value that is not a string.
 * Creator.createFromParcel reads them back in exactly that order, so adding, removing or
 * reordering a field means changing both methods together. FilterValue parcels itself the same way
 * and is reused for the option list, the combo pick and the multi-choice picks.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * As a data class, its equals, hashCode and copy include the select fields, so two filters with
 * the same definition but different picks are unequal.
 */
data class JFilter(
    @SerializedName("_id")
    val id: String? = null,
    val name: String? = null,
    val unit: String? = null,
    val minValue: Long? = null,
    val maxValue: Long? = null,
    val type: Int? = null,
    val values: List<FilterValue>? = null,
    val option: Boolean? = null,
    val isDefault: Boolean? = null,
    val postsOnly: Boolean? = null,

    //selects
    var selectCombo: FilterValue? = null,
    var selectSwitch: Boolean = false,
    var selectRange: Pair<Long?, Long?>? = null,
    var selectExactRange: Long? = null,
    var selectLocation: LocationData? = null,
    var selectMultiChoice: MutableSet<FilterValue> = mutableSetOf(),
    var selectText: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * One option: a name and a numeric value, written as a string then a long. The name must be
     * non-null when read because Creator applies !! to it. It does not override equals, so a set
     * of these compares entries by identity.
     */
    class FilterValue(
        val name: String,
        var value: Long
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.apply {
                writeString(name)
                writeLong(value)
            }
        }

        class Creator : Parcelable.Creator<FilterValue> {
            override fun createFromParcel(parcel: Parcel): FilterValue {
                return FilterValue(parcel.readString()!!, parcel.readLong())
            }

            override fun newArray(size: Int): Array<FilterValue?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.apply {
            writeString(this@JFilter.id)
            writeString(this@JFilter.name)
            writeString(this@JFilter.unit)

            // Presence-flag pattern: minValue = 500 writes 1 then 500, while null writes only 0,
            // so the reader knows whether a long follows.
            if (minValue != null) {
                writeInt(1)
                writeLong(minValue)
            } else
                writeInt(0)

            if (maxValue != null) {
                writeInt(1)
                writeLong(maxValue)
            } else
                writeInt(0)

            if (type != null) {
                writeInt(1)
                writeInt(type)
            } else
                writeInt(0)

            // Writes the flag, then the item count, then each FilterValue. An empty list writes 1
            // then 0 and reads back as an empty list, not null.
            if (values != null) {
                writeInt(1)
                writeInt(values.size)
                values.forEach {
                    it.writeToParcel(this, 0)
                }
            } else
                writeInt(0)

            // Booleans become ints: option = false writes 1 then 0, while null writes only 0.
            if (option != null) {
                writeInt(1)
                writeInt((if (option) 1 else 0))
            } else
                writeInt(0)

            if (isDefault != null) {
                writeInt(1)
                writeInt((if (isDefault) 1 else 0))
            } else
                writeInt(0)

            if (postsOnly != null) {
                writeInt(1)
                writeInt((if (postsOnly) 1 else 0))
            } else
                writeInt(0)

            if (selectCombo != null) {
                writeInt(1)
                selectCombo!!.writeToParcel(this, 0)
            } else
                writeInt(0)

            // selectSwitch cannot be null, so it has no presence flag. selectRange goes through
            // Java serialization, which encodes null by itself.
            writeInt((if (selectSwitch) 1 else 0))
            writeSerializable(selectRange)
            if (selectExactRange != null) {
                writeInt(1)
                writeLong(selectExactRange!!)
            } else
                writeInt(0)

            if (selectLocation != null) {
                writeInt(1)
                selectLocation!!.writeToParcel(this, 0)
            } else
                writeInt(0)

            // The set is never null, so only its size comes before the items. Reading rebuilds it
            // with new FilterValue objects.
            writeInt(selectMultiChoice.size)
            selectMultiChoice.forEach {
                it.writeToParcel(this, 0)
            }
            writeString(selectText)
        }
    }

    /**
     * True once any of combo, switch, range, exact range, location or multi-choice holds a pick.
     * selectSwitch = true alone is enough, while an empty multi-choice set counts as no pick.
     */
    fun hasSelectedValue(): Boolean {
        return (selectCombo != null || selectSwitch || selectRange != null || selectExactRange != null || selectLocation != null || selectMultiChoice.isNotEmpty())
    }

    /**
     * option must be exactly true, so null fails, and type must equal MULTISELECT. For example,
     * option = true with type = COMBO (1) gives false.
     */
    fun isBuyAvailable(): Boolean {
        return (option == true && type == MULTISELECT)
    }

    class Creator : Parcelable.Creator<JFilter> {
        override fun createFromParcel(parcel: Parcel): JFilter {
            // Each readInt() != 0 consumes the flag written by writeToParcel before deciding
            // whether to read the value, so the reads must mirror the write order one for one.
            return JFilter(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) ArrayList<FilterValue>().apply {
                    repeat(parcel.readInt()) {
                        add(FilterValue.CREATOR.createFromParcel(parcel))
                    }
                } else null,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) FilterValue.CREATOR.createFromParcel(parcel) else null,
                parcel.readInt() != 0,
                parcel.readSerializable() as Pair<Long?, Long?>?,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) LocationData.CREATOR.createFromParcel(parcel) else null,
                mutableSetOf<FilterValue>().apply {
                    repeat(parcel.readInt()) {
                        add(FilterValue.CREATOR.createFromParcel(parcel))
                    }
                },
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<JFilter?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()

        const val COMBO = 1
        const val SWITCH = 2
        const val MULTISELECT = 3
        const val RANGE = 4
        const val LOCATION = 5
        const val TEXT = 10
    }


}
