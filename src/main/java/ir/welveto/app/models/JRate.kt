/*
 * Parcelable rating summary holding a review count, an optional per-key count map and a float
 * rate.
 */
package ir.welveto.app.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class JRate(var rvCount: Int, var rvInfo: HashMap<String, Int>?, var rate: Float) : Parcelable
