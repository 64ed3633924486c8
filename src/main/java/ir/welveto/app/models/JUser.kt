/*
 * User account deserialized with Gson; the JSON key _id fills id.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JUser (
    @SerializedName("_id") val id: String,
    val businesses:ArrayList<JBusiness?> = ArrayList(),
    val email: String,
    val mobile: String,
    val roles: List<Any>,
    val status: Int,
    var balance: Long,
    val nationalCode: String? = null
)
