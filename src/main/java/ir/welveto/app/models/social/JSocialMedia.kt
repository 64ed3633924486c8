/*
 * Describes one social media entry as Gson reads it, with the JSON key _id mapped to id, plus a
 * mutable list of its child connections. That list lives outside the constructor, so data-class
 * equality and copy ignore it.
 */
package ir.welveto.app.models.social

import com.google.gson.annotations.SerializedName

import ir.welveto.app.models.JMedia

import java.util.ArrayList

data class JSocialMedia(
        @SerializedName("_id")
        val id: String,
        val media: JMedia? = null,
        val name: String,
        val type: Int
) {
        // Falls back to an empty list when the field was left unset
        var childSocialConnections: ArrayList<JSocialConnection> = ArrayList()
                get() {
                        // Gson can store null here by reflection despite the non-null type, so
                        // this check is reachable.
                        if (field == null) {
                                field = ArrayList()
                        }
                        return field
                }

        companion object {
                const val TYPE_INSTAGRAM = 0
        }
}
