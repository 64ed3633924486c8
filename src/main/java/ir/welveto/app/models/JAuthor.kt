/*
 * Holds an author decoded by Gson, with the JSON "_id" key filling id.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JAuthor(
    @SerializedName("_id")
    val id: String,
    val name: String,
    val avatar: JMedia? = null,
    val isProv: Boolean = false,
    val isVerified: Boolean? = false
)
