package ir.welveto.app.net.user

import com.android.volley.Request
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BAuthKnock
import ir.welveto.app.request.ApiContext

/**
 * Sends the knock request.
 *
 * @param authKnockBody request body, sent as a json object
 * @param success and failure are callback function that take [JResponse] in a generic way and return nothing
 * @return no explicit return value
 */
fun ApiContext.knockUser(authKnockBody: BAuthKnock, success: (JResponse<JKnock>) -> Unit, failure: (JResponse<JKnock>) -> Unit) {
    // Only the let block below sets body, and params stays null, so the knock data goes out as a
    // JSON body. The cast throws ClassCastException if the tree is not a JSON object.
    var body: String? = null
    var params: HashMap<String, String>? = null
    (GsonBuilder()
            .create()
            .toJsonTree(authKnockBody) as JsonObject)
            .let {
                body = it.toString()
            }
    val url = ApiEndpoints.authKnockUrl
    // Answers false for every error code.
    val popOnHide: (Int) -> Boolean = { false }
    internalRequest(body, params, Request.Method.POST, url, JKnock::class.java, false, success, failure, true, popOnHide)
}
