/*
 * Serializes a BSendEvent to JSON and posts it as the raw body of a single-attempt request on the
 * ApiContext queue. Nothing stops the call early: the body is built, the listeners and the request
 * are created, and the request is enqueued right away. Other requests under the same tag are
 * cancelled first, and the queue cache is emptied first.
 */
package ir.welveto.app.analytics

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BSendEvent
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

/**
 * Posts an event as JSON with showError set to true, in a single attempt and without a
 * connectivity check.
 */
fun ApiContext.sendEvent(
    requestBody: BSendEvent,
    success: ((JResponse<Any>) -> Unit),
    failure: ((JResponse<Any>) -> Unit)
) {

    val gson = GsonBuilder().create()
    val jsonElement = gson.toJsonTree(requestBody)
    // This throws ClassCastException if BSendEvent serializes to anything other than a JSON
    // object.
    val jsonBody = jsonElement as JsonObject

    val url = ApiEndpoints.getSendEventUrl()

    // Left empty because the event data is all in body, so the log shows "{}" before it.
    val params = HashMap<String, String>()
    val body = jsonBody.toString()

    // Both listeners and the request take the same url, callbacks and flags (showError = true
    // here); change them together.
    val innerSuccess: SuccessListener<Any> =
        SuccessListener(
            context = this,
            url = url,
            successClazz = Any::class.java,
            success = success,
            failure = failure,
            showError = true,
            silent = false,
            popOnHide = AlwaysTrue
        )

    val innerError: ErrorListener<Any> =
        ErrorListener(
            context = this,
            url = url,
            error = failure,
            showError = true,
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
            showError = true,
            silent = false,
            popOnHide = AlwaysTrue,
            requestMethod = Request.Method.POST,
            requestUrl = url,
            innerSuccessListener = innerSuccess,
            innerErrorListener = innerError
        )

    // 10000 ms timeout and 0 retries, so a failed send is not retried here.
    request.retryPolicy = DefaultRetryPolicy(
        10000,
        0,
        1.0f
    )

    // If tag is null, the request stays untagged and the let block skips cancellation entirely.
    request.tag = tag
    // Drop any pending request that carries the same tag
    tag?.let { queue.cancelAll(it) }
    // Drops the whole queue cache, including responses cached for other URLs.
    queue.cache.clear()
    // Enqueued after the cancellation, so this request survives it and becomes the only pending
    // one under its tag.
    queue.add(request)

    // Runs after queue.add, so the send is already under way when the url, params and JSON body
    // are logged.
    if (ApiEndpoints.isDebugLogging()) {
        val messageReq = "sam-request-stringRequest ----> $url*$params$body"
        logLongMessage(
            tag = "acme-rest-api::${ApiContext::class.java.simpleName}",
            message = messageReq
        )
    }

}
