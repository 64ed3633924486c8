/*
 * Wraps a list of seen feed entries in a JSON body and posts it through the ApiContext's Volley
 * queue, but only after a connectivity check passes. The request gets listeners that carry the
 * caller's callbacks and is limited to one 10-second attempt. It is enqueued only after older
 * requests under the same tag are cancelled and the queue cache is emptied.
 */
package ir.welveto.app.analytics

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BSeenFeed
import ir.welveto.app.models.view.SeenFeed
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

/**
 * When offline it returns before anything is queued, so neither success nor failure is called.
 * Otherwise both callbacks go into the inner listeners and also straight into the request.
 */
fun ApiContext.seenFeeds(
    seenFeeds: ArrayList<SeenFeed>,
    success: ((JResponse<Any>) -> Unit),
    failure: ((JResponse<Any>) -> Unit)
) {

    val requestBody = BSeenFeed(
        items = seenFeeds
    )
    val gson = GsonBuilder().create()
    val jsonElement = gson.toJsonTree(requestBody)
    // The cast throws ClassCastException if the serialized tree is not a JSON object, so
    // requestBody must serialize to an object.
    val jsonBody = jsonElement as JsonObject

    val url = ApiEndpoints.getSeenFeedsUrl()

    // Stays empty because the data travels in the JSON body, so the debug log prints "{}" for it.
    val params = HashMap<String, String>()

    val body = jsonBody.toString()

    // The check runs after serialization, so the body is built even when the call is then dropped.
    if (!NetworkStatus.networkUtils.isOnline(context)) {
        EventBusPoster.showNoNetwork()
        return
    }

    val innerSuccess: SuccessListener<Any> =
        SuccessListener(
            context = this,
            url = url,
            successClazz = Any::class.java,
            success = success,
            failure = failure,
            showError = false,
            silent = false,
            popOnHide = AlwaysTrue
        )

    val innerError: ErrorListener<Any> =
        ErrorListener(
            context = this,
            url = url,
            error = failure,
            showError = false,
            silent = false,
            popOnHide = AlwaysTrue
        )

    val request =
        JsonStringRequest(
            context = this,
            requestBody = body,
            params = params,
            methodType = Request.Method.POST,
            url = url,
            successClazz = Any::class.java,
            success = success,
            failure = failure,
            showError = false,
            silent = false,
            popOnHide = AlwaysTrue,
            requestMethod = Request.Method.POST,
            requestUrl = url,
            innerSuccessListener = innerSuccess,
            innerErrorListener = innerError
        )

    // 10000 ms timeout, 0 retries and a backoff multiplier of 1.0, so the call is made once and
    // fails after about 10 seconds at most.
    request.retryPolicy = DefaultRetryPolicy(
        10000,
        0,
        1.0f
    )

    request.tag = tag
    // Drop any pending request that carries the same tag
    tag?.let { queue.cancelAll(it) }
    // Empties every cached response in the queue, not just the entry for this URL.
    queue.cache.clear()
    // Added after the cancelAll above, so the new request is not caught by that cancellation.
    queue.add(request)

    // Logged only after enqueueing: the url, an asterisk, the params map and the body, joined with
    // no separators.
    if (ApiEndpoints.isDebugLogging()) {
        val messageReq = "sam-request-stringRequest ----> $url*$params$body"
        logLongMessage(
            tag = "acme-rest-api::${ApiContext::class.java.simpleName}",
            message = messageReq
        )
    }

}
