/*
 * Models a social post parsed by Gson, with its business, media images, comment and like counts,
 * text and import flag. Fields declared in the body hold UI state and are left out of equals,
 * hashCode and copy.
 */
package ir.welveto.app.models.social

import android.text.SpannableString

import com.google.gson.annotations.SerializedName

import java.util.ArrayList
import java.util.Date

data class JSocialPost(
        @SerializedName("_id")
        val id: String,
        val business: JSocialBusiness,
        val media: ArrayList<JSocialImageCollection>,
        var isImported: Boolean,
        val cmCount: Int,
        val lkCount: Int,
        val postAt: Date? = null,
        val text: String? = ""
) {
        /**
         * Starts as an empty spannable and is not built from text here.
         */
        var shortText: SpannableString? = SpannableString("")

        var selectedForImport = false

        // Unset values read as true
        var checkLongText: Boolean? = null
                get() = field ?: true

        /**
         * Same fallback as checkLongText: null, including a null assigned later, reads as true.
         */
        var isShowMoreExpanded: Boolean? = null
                get() = field ?: true

        var mediaSliderIndex = 0
}
