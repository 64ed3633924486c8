/*
 * Gson-mapped button description; the JSON "_id" key fills id, and the other keys match the
 * property names.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JButton(
        @field:SerializedName("_id")
        var id: String,
        var icon: String,
        var backColor: String,
        var textColor: String,
        var hints: List<String>,
        var text: String,
        var url: String
)
