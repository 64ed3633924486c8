/*
 * Sends two delivery calls through the ApiContext's Volley queue. getDeliveryPost sends the post
 * id as a params map with no body. setDeliveryPost serializes a BDelivery into a JSON string body.
 * Each call builds a SuccessListener and an ErrorListener from the same url, response class and
 * callbacks, and passes them to a JsonStringRequest. It then sets the timeout and retry, tags the
 * request, cancels older requests with that tag, clears the queue cache and enqueues the request.
 * When NetworkStatus reports no connection, only EventBusPoster.showNoNetwork runs and neither
 * callback is invoked.
 */
package ir.welveto.app.net.requests

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BDelivery
import ir.welveto.app.models.response.JPostDelivery
import ir.welveto.app.models.response.JResPostDelivery
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.getDeliveryPost(
    postId: String,
    success: (JResponse<JPostDelivery>) -> Unit,
    failure: (JResponse<JPostDelivery>) -> Unit
) {
    val params = HashMap<String, String>().apply {
        // An empty postId leaves the map empty instead of sending pi with a blank value: postId ""
        // gives {} and "42" gives {pi=42}.
        if (postId.isNotEmpty())
            put("pi", postId)
    }
    val url = ApiEndpoints.postDeliveryGetUrl
    // This call passes AlwaysTrue as popOnHide, while setDeliveryPost and the other request
    // functions pass { false }.
    val popOnHide: (Int) -> Boolean = AlwaysTrue
    when (NetworkStatus.isConnected(context)) {
        true -> {
            val successListener = SuccessListener(
                this, url, JPostDelivery::class.java, false, success, failure, false, popOnHide
            )
            val errorListener = ErrorListener(this, url, false, failure, false, popOnHide)
            val request: Request<String> = JsonStringRequest(
                this, null, params, Request.Method.POST, url,
                JPostDelivery::class.java, false,
                success, failure, false, popOnHide,
                Request.Method.POST, url, successListener, errorListener
            )
            // The timeout is 10000 ms with 0 retries, so a slow or failed attempt is not resent;
            // setDeliveryPost allows the default retry count instead.
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    10000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            request.setTag(tag)
            // drop pending requests with this tag and any cached responses before queueing
            val requestQueue = queue
            // cancelAll runs before add, so the new request is not cancelled along with the old
            // ones. Any queued request sharing this tag is dropped, including ones started by the
            // other request functions through the same ApiContext.
            if (tag != null)
                requestQueue.cancelAll(tag)
            // clear() empties the whole cache, not only the entries for this url.
            requestQueue.cache.clear()
            requestQueue.add(request)
            // The string is built on every call but written only when logging is enabled, for
            // example url*{pi=42}.
            val message = "dev-request-stringRequest ----> " + url + "*" + params
            if (ApiEndpoints.isLogEnabled())
                logLongMessage("app-rest-api::" + ApiContext::class.java.simpleName, message)
        }
        else ->
            EventBusPoster.showNoNetwork()
    }
}

fun ApiContext.setDeliveryPost(
    delivery: BDelivery,
    success: (JResponse<JResPostDelivery>) -> Unit,
    failure: (JResponse<JResPostDelivery>) -> Unit
) {
    // The cast requires BDelivery to serialize to a JSON object. Its string form is sent as the
    // body and the params map is null, the reverse of getDeliveryPost.
    val postBodyJson: JsonObject = GsonBuilder().create().toJsonTree(delivery) as JsonObject

    val url = ApiEndpoints.postDeliverySetUrl
    val postBody = postBodyJson.toString()
    val popOnHide: (Int) -> Boolean = { false }
    when (NetworkStatus.isConnected(context)) {
        true -> {
            val successListener = SuccessListener(
                this, url, JResPostDelivery::class.java, false, success, failure, true, popOnHide
            )
            val errorListener = ErrorListener(this, url, false, failure, true, popOnHide)
            val request: Request<String> = JsonStringRequest(
                this, postBody, null, Request.Method.POST, url,
                JResPostDelivery::class.java, false,
                success, failure, true, popOnHide,
                Request.Method.POST, url, successListener, errorListener
            )
            // The timeout is the same 10000 ms but uses DEFAULT_MAX_RETRIES, so a timed-out
            // attempt may be resent, with the timeout scaled by the default backoff multiplier.
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            request.setTag(tag)
            // drop pending requests with this tag and any cached responses before queueing
            val requestQueue = queue
            if (tag != null)
                requestQueue.cancelAll(tag)
            requestQueue.cache.clear()
            requestQueue.add(request)
            val message = "dev-request-stringRequest ----> " + url + "*" + "" + postBody
            if (ApiEndpoints.isLogEnabled())
                logLongMessage(
                    "app-rest-api::" + ApiContext::class.java.simpleName,
                    message
                )
        }
        else ->
            EventBusPoster.showNoNetwork()
    }
}
