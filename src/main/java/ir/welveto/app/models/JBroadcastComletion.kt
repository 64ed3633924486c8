/*
 * Holds optional animation names, their counts, a list of follow-up JAction items and title and
 * description text, and writes these to an Android Parcel and rebuilds them from one.
 * writeToParcel and CREATOR.createFromParcel must handle the same fields in the same order,
 * because a Parcel has no field names.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

data class JBroadcastComletion(
        var animationSending: String? = null,
        var animationSent: String? = null,

        var animationSentCount: Int? = null,
        var animationSendingCount: Int? = null,

        var nextActions: List<JAction>? = null,
        var title: String? = null,
        var titleSent: String? = null,
        var description: String? = null
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {

        dest.writeString(animationSending)
        dest.writeString(animationSent)

        // A nullable Int is written as a presence flag: 1 followed by the value, or 0 alone. For
        // example, a count of 3 is written as [1, 3] and null as [0]. The reader checks the flag
        // before it reads a value.
        if (animationSentCount != null) {
            dest.writeInt(1)
            dest.writeInt(animationSentCount!!)
        } else dest.writeInt(0)

        if (animationSendingCount != null) {
            dest.writeInt(1)
            dest.writeInt(animationSendingCount!!)
        } else dest.writeInt(0)

        // The list is written as flag, size, then each JAction in order. An empty list writes [1,
        // 0] and reads back as an empty list rather than null.
        if (nextActions != null) {
            dest.writeInt(1)
            dest.writeInt(nextActions!!.size)
            for (i in nextActions!!) i.writeToParcel(dest, 0)
        } else dest.writeInt(0)

        dest.writeString(title)
        dest.writeString(titleSent)
        dest.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<JBroadcastComletion> = object : Parcelable.Creator<JBroadcastComletion> {
            override fun createFromParcel(source: Parcel): JBroadcastComletion {
                // Reads mirror the write order exactly. Reordering any read would shift every
                // later value.
                val animationSending = source.readString()
                val animationSent = source.readString()
                val animationSentCount = if (source.readInt() != 0) source.readInt() else null
                val animationSendingCount = if (source.readInt() != 0) source.readInt() else null
                val nextActions = if (source.readInt() != 0) {
                    val size = source.readInt()
                    val array = ArrayList<JAction>(size)
                    // Runs size times, and depends on JAction.CREATOR consuming exactly what
                    // JAction.writeToParcel produced.
                    for (i in size downTo 1) array.add(JAction.CREATOR.createFromParcel(source))
                    array
                } else null
                val title = source.readString()
                val titleSent = source.readString()
                val description = source.readString()
                return JBroadcastComletion(animationSending, animationSent,
                        animationSentCount, animationSendingCount, nextActions, title, titleSent, description)
            }

            override fun newArray(size: Int): Array<JBroadcastComletion?> {
                return arrayOfNulls(size)

            }
        }
    }

}
