/*
 * Holds a banner from JSON, mapping "_id" to id, its only mutable field.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JBanner(
    @SerializedName("_id")
    var id: String = "",
    val animation: String? = null,
    val link: String = "",
    val media: JMedia? = null
)
