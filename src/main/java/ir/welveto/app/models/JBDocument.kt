/*
 * Describes an uploaded document decoded by Gson, mapping the JSON "_id" key to id.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JBDocument(
    @SerializedName("_id")
    val id: String,
    val documentType: Int? = null,
    val media: JMedia? = null,
    val status: Int? = IN_PROGRESS
) {
    companion object {
        /**
         * Status used when a JBDocument is built in Kotlin without one.
         */
        const val IN_PROGRESS = 0
    }
}
