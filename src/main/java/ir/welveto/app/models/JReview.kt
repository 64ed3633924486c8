/*
 * Holds one review deserialized by Gson, mapping the JSON "_id" key onto id.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class JReview(
    @SerializedName("_id")
    val id: String,
    val author: JAuthor,
    val createdAt: Date,
    val rate: Int,
    val text: String,
    val business: JBusiness
)
