/*
 * Describes a broadcast decoded by Gson, with "_id" mapped to id. Business and request are read
 * through the adapter factories named in their JsonAdapter annotations.
 */
package ir.welveto.app.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class JBroadcast(
    @SerializedName("_id")
    val id: String,
    @JsonAdapter(BusinessAdapterFactory::class)
    val business: JBusiness,
    val description: String,
    val requester: JRequester,
    val service: JService,
    val title: String,
    @JsonAdapter(RequestAdapterFactory::class)
    val request: JRequest? = null,
    val region: JRegion? = null
) {
    /**
     * Nested record holding only the requester's name.
     */
    data class JRequester(
        val name: String
    )
}
