/*
 * Describes one settings entry, which may hold nested child entries and a list of combo choices,
 * and lets it pass through an Android Parcel. writeToParcel emits the fields in a fixed order and
 * puts a 1/0 presence flag before each nullable Int or list. Creator.createFromParcel reads them
 * back in exactly that order and recurses into the children.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

data class JSetting(
    val key: String,
    val name: String,
    val type: String,
    val icon: String? = null,
    val defaultValue: Int? = null,
    val checkIcons: String? = null,
    val description: String? = null,
    val children: ArrayList<JSetting>? = null,
    val values: ArrayList<ComboItem>? = null

) : Parcelable {

    /**
     * A selectable id/name pair, parcelled as an Int followed by a String and read back in that
     * same order.
     */
    data class ComboItem(
        val id: Int,
        val name: String
    ) : Parcelable {
        class Creator : Parcelable.Creator<ComboItem> {
            override fun createFromParcel(source: Parcel): ComboItem =
                ComboItem(
                    source.readInt(),
                    source.readString()!!
                )

            override fun newArray(size: Int): Array<ComboItem?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeInt(id)
            writeString(name)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int): Unit = with(dest) {
        writeString(key)
        writeString(name)
        writeString(type)
        writeString(icon)
        // The nullable Int is written as 1 followed by the value, or as a lone 0, so the reader
        // knows whether a second Int follows.
        if (defaultValue != null) {
            writeInt(1)
            writeInt(defaultValue)
        } else {
            writeInt(0)
        }
        writeString(checkIcons)
        writeString(description)
        // Each list is written as a flag, then its size, then every element in order; children
        // recurse, so a nested tree is flattened depth-first.
        if (children != null) {
            writeInt(1)
            writeInt(children.size)
            for (item in children) {
                item.writeToParcel(dest, 0)
            }
        } else {
            writeInt(0)
        }
        if (values != null) {
            writeInt(1)
            writeInt(values.size)
            for (item in values) {
                item.writeToParcel(dest, 0)
            }
        } else {
            writeInt(0)
        }
    }


    class Creator : Parcelable.Creator<JSetting> {
        /**
         * Reads must mirror writeToParcel field by field, because any reordering on either side
         * shifts every later read.
         */
        override fun createFromParcel(source: Parcel): JSetting {
            val key = source.readString()!!
            val name = source.readString()!!
            val type = source.readString()!!
            val icon = source.readString()
            // The first readInt() is the flag, and only a nonzero flag triggers the second read
            // for the value itself.
            val defaultValue = if (source.readInt() == 0) null else source.readInt()
            val checkIcons = source.readString()
            val description = source.readString()
            val children = if (source.readInt() == 0) null else arrayListOf<JSetting>()
            if (children != null) {
                // Counts down from the stored size to 1, so a size of 3 reads three children and a
                // size of 0 reads none.
                for (i in source.readInt() downTo 1) {
                    // Each child consumes its whole record, including its own nested lists, before
                    // the next child begins.
                    children.add(JSetting.CREATOR.createFromParcel(source))
                }
            }
            val values = if (source.readInt() == 0) null else arrayListOf<ComboItem>()
            if (values != null) {
                for (i in source.readInt() downTo 1) {
                    values.add(ComboItem.CREATOR.createFromParcel(source))
                }
            }
            return JSetting(
                key,
                name,
                type,
                icon,
                defaultValue,
                checkIcons,
                description,
                children,
                values
            )
        }

        override fun newArray(size: Int): Array<JSetting?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()


        const val CHECK = "check"
        const val COMBO = "combo"

        const val PARENT = "parent"

        const val DARK_MODE_KEY = "theme"
        const val DISABLE_BUSINESS = "disableBusiness"

        const val LOGOUT = "logout"
        const val CHANGE_LANGUAGE = "changeLanguage"

        const val ACTIVE_SESSIONS = "activeSessions"
    }
}
