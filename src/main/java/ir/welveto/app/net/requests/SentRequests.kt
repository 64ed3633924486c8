/*
 * Posts a sent action for a post in one of two shapes, chosen by whether a BDelivery is given.
 * With a delivery, it sends a JSON string body built from the delivery. Without one, it sends a
 * params map holding only the post id. Both branches target the same url and expect an Any
 * response through ResultAny callbacks. They also share the timeout, tag cancellation, cache
 * clearing and logging steps of the other request functions. When offline, either branch only
 * posts a no-network event.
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
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

/**
 * This callback type is for responses whose payload class is Any, and it is used for both success
 * and failure.
 */
typealias ResultAny = (JResponse<Any>) -> Unit

fun ApiContext.postSent(
    postId: String, delivery: BDelivery?,
    success: ResultAny,
    failure: ResultAny
) {
    // With a delivery, postId is not sent at all; the body comes only from the delivery's fields.
    if (delivery != null) {
        // The cast requires BDelivery to serialize to a JSON object. Its string form becomes the
        // body and the params map is null.
        val putPostBodyJson: JsonObject = GsonBuilder().create().toJsonTree(delivery) as JsonObject
        val putPostBody = putPostBodyJson.toString()
        val url = ApiEndpoints.postSentUrl
        val popOnHide: (Int) -> Boolean = { false }
        when (NetworkStatus.isConnected(context)) {
            true -> {
                val successListener = SuccessListener(
                    this, url, Any::class.java, false, success, failure, false, popOnHide
                )
                val errorListener = ErrorListener(this, url, false, failure, false, popOnHide)
                val request: Request<String> = JsonStringRequest(
                    this, putPostBody, null, Request.Method.POST, url,
                    Any::class.java, false,
                    success, failure, false, popOnHide,
                    Request.Method.POST, url, successListener, errorListener
                )
                // The timeout is 10000 ms with DEFAULT_MAX_RETRIES, the same as in the branch
                // below.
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
                // Cancelling before add keeps the new request alive while dropping any earlier
                // request with this tag from the same ApiContext.
                if (tag != null)
                    requestQueue.cancelAll(tag)
                requestQueue.cache.clear()
                requestQueue.add(request)
                val message = "dev-request-stringRequest ----> " + url + "*" + "" + putPostBody
                if (ApiEndpoints.isLogEnabled())
                    logLongMessage(
                        "app-rest-api::" + ApiContext::class.java.simpleName,
                        message)
            }
            else ->
                EventBusPoster.showNoNetwork()
        }
    } else {
        // Without a delivery, pi is sent even when postId is empty, unlike getDeliveryPost, which
        // omits an empty id; postId "" gives {pi=}.
        val getMap = hashMapOf("pi" to postId)
        val url = ApiEndpoints.postSentUrl
        val popOnHide: (Int) -> Boolean = { false }
        when (NetworkStatus.isConnected(context)) {
            true -> {
                val successListener = SuccessListener(
                    this, url, Any::class.java, false, success, failure, false, popOnHide
                )
                val errorListener = ErrorListener(this, url, false, failure, false, popOnHide)
                // Here the body is null and getMap is the params argument, the reverse of the
                // branch above.
                val request: Request<String> = JsonStringRequest(
                    this, null, getMap, Request.Method.POST, url,
                    Any::class.java, false,
                    success, failure, false, popOnHide,
                    Request.Method.POST, url, successListener, errorListener
                )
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
                // For postId "42" this logs url*{pi=42}; the trailing empty string adds nothing.
                val message = "dev-request-stringRequest ----> " + url + "*" + getMap + ""
                if (ApiEndpoints.isLogEnabled())
                    logLongMessage(
                        "app-rest-api::" + ApiContext::class.java.simpleName,
                        message)
            }

            else ->
                EventBusPoster.showNoNetwork()
        }
    }
}
