/*
 * Holds one page of social posts with a next-page URL and an optional social connection.
 */
package ir.welveto.app.models.response

import com.google.gson.annotations.SerializedName
import ir.welveto.app.models.social.JSocialConnection
import ir.welveto.app.models.social.JSocialPost

/**
 * The SerializedName keys, such as "nextURL" for nextUrl, fix the JSON names, so renaming a
 * property leaves its key unchanged.
 */
data class JResSocialPostList(
    @SerializedName("data")
    var data: ArrayList<JSocialPost>? = null,
    @SerializedName("nextURL")
    var nextUrl: String? = null,
    @SerializedName("socialConnection")
    val socialConnection: JSocialConnection? = null
)
