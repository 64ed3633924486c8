/*
 * Pairs a title string with a url string as a Parcelable value.
 */
package ir.welveto.app.models.Popup

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class JPopupAction(
        val title: String,
        val url: String
) : Parcelable
