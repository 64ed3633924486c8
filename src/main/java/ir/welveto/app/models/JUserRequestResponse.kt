/*
 * Request record deserialized with Gson, pairing a broadcast with its messages; _id maps to id.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class JUserRequestResponse (
    @SerializedName("_id") val id: String,
    val broadcast: JBroadcast,
    val messages: ArrayList<JMessage>,
    val news: Int? = null,
    val createdAt: Date? = null,
    val status:Int? = null

)
