/*
 * Slider with an id read from the JSON key "_id" and optional items.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JSlider(
    @SerializedName("_id")
    var id: String,
    var items: Array<JSliderItem>? = null
)
