/*
 * Sort setting: an id from "_id", a key, named numeric options and the selected value.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JSort(
    @SerializedName("_id")
    var id: String,
    val key: String,
    val values: List<SortOption>,
    val selectedValue: Int
) {
    data class SortOption(val name: String, val value: Int)
}
