/*
 * Identifies a requester by its JSON "_id" and a name.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JRequester(
    @SerializedName("_id") val id:String,
    val name:String
)
