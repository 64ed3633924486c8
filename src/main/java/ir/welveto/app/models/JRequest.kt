/*
 * Holds a request record with its JSON "_id", description and optional region, service, requester,
 * responses, media and status. responseCount defaults to 0.
 */
package ir.welveto.app.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

data class JRequest(
        @SerializedName("_id") val id:String,
        val description:String,
        val region:JRegion? = null,
        val service: JService? = null,
        val responseCount:Int = 0,
        @JsonAdapter(RequesterAdapterFactory::class) val requester:JRequester? = null,
        var responses:ArrayList<JUserRequestResponse>? = null,
        val createdAt:Date? = null,
        val media: ArrayList<JMedia>? = null,
        val status: Int? = null
)
{
    /**
     * These are named values for the nullable status field.
     */
    companion object
    {
        const val STATUS_IN_REVIEW = 0
        const val STATUS_REJECTED = 4
    }
}
