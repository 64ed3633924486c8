/*
 * Carries media width, height, duration and voice metric floats, parcelled by hand. writeToParcel
 * emits each field in order with a presence flag, and CREATOR reads them back in that same order,
 * so the two must change together.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

data class JMediaInfo(var w: Int? = null,
                      var h: Int? = null,
                      var duration: Float? = null,
                      var voiceMetrics: ArrayList<Float>? = null) : Parcelable {
    override fun describeContents() = 0x0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        //w and h
        if(w != null){
            // Each nullable value is written as flag 1 plus the value, or as flag 0 alone, so a
            // null w writes just 0.
            dest.writeInt(1)
            dest.writeInt(w!!)
        }
        else dest.writeInt(0)

        if (h != null) {
            dest.writeInt(1)
            dest.writeInt(h!!)
        }
        else dest.writeInt(0)
        //duration
        if (duration != null) {
            dest.writeInt(1)
            dest.writeFloat(duration!!)
        } else dest.writeInt(0)
        //voice metrics
        if (voiceMetrics != null) {
            dest.writeInt(1)
            // The list is written as its count followed by the floats; for example, [0.5, 2.0]
            // writes 1, 2, 0.5, 2.0.
            dest.writeInt(voiceMetrics!!.size)
            voiceMetrics!!.forEach {
                dest.writeFloat(it)
            }
        } else dest.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JMediaInfo> = object : Parcelable.Creator<JMediaInfo> {
            override fun createFromParcel(source: Parcel): JMediaInfo {
                // Arguments are evaluated top to bottom, matching the write order of w, h,
                // duration and metrics.
                return JMediaInfo(
                        if (source.readInt() != 0) source.readInt() else null,
                        if (source.readInt() != 0) source.readInt() else null,
                        if (source.readInt() != 0) source.readFloat() else null,
                        if (source.readInt() != 0) {
                            // This count sizes the list and bounds the loop; a count of 0 yields
                            // an empty list, not null.
                            val size = source.readInt()
                            val met = ArrayList<Float>(size)
                            for (i in 0 until size) {
                                met.add(source.readFloat())
                            }
                            met
                        } else null
                )
            }

            override fun newArray(size: Int): Array<JMediaInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
