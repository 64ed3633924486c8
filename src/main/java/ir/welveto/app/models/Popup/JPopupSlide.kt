/*
 * Parcelable value with a required title and description; media and animation are optional, null
 * by default.
 */
package ir.welveto.app.models.Popup

import android.os.Parcelable
import ir.welveto.app.models.JMedia
import kotlinx.android.parcel.Parcelize

@Parcelize
data class JPopupSlide(
        val title: String,
        val media: JMedia? = null,
        val animation: String? = null,
        val description: String
) : Parcelable
