/*
 * One slider entry: an id from "_id", a cover media and an optional url.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JSliderItem(
    @SerializedName("_id")
    var id: String,
    var cover: JMedia,
    var url: String? = null
)
