/*
 * Gson writes id under the JSON key _id, beside a Long value.
 */
package ir.welveto.app.models.body

import com.google.gson.annotations.SerializedName

data class BBuyFilter (
    @SerializedName("_id")
    var id:String,
    var value:Long
)
