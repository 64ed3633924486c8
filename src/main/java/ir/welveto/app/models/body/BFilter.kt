/*
 * Request body pairing an id, serialized by Gson as "_id", with a list of filter values whose
 * fields are all optional.
 */
package ir.welveto.app.models.body

import com.google.gson.annotations.SerializedName

data class BFilter(
    @SerializedName("_id")
    val id: String,
    val values: List<FilterValue>
) {

    data class FilterValue(
        val value: Long? = null,
        val point: List<Double>? = null,
        val minValue: Long? = null,
        val maxValue: Long? = null,
        val valueText: String? = null
    )

}
