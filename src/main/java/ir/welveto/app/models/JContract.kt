/*
 * Parcelable contract with two optional fields, each written behind a presence flag so null
 * survives the round trip.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

data class JContract(
        val isActive: Boolean? = null,
        val discount: Long? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes 1 and then the value when present, else a single 0; for example, isActive=true
        // gives 1,1.
        isActive?.let {
            dest.writeInt(1)
            dest.writeInt((if (it) 1 else 0))
        } ?: dest.writeInt(0)
        discount?.let {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: dest.writeInt(0)
    }

    class Creator : Parcelable.Creator<JContract> {
        override fun createFromParcel(source: Parcel): JContract {
            // Each flag is read before its value, matching the writeToParcel order; a 0 flag
            // yields null without reading further.
            return JContract(
                    isActive = if (source.readInt() != 0) source.readInt() != 0 else null,
                    discount = if (source.readInt() != 0) source.readLong() else null
            )
        }

        override fun newArray(size: Int): Array<JContract?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JContract> = Creator()
    }
}
