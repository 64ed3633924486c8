/*
 * Posts a feed id and a numeric type as form parameters to the select-feeds endpoint, after a
 * connectivity check. The listeners and the request are built with showError false. Then come tag
 * cancellation, cache clearing and enqueueing, in the same order as the other requests in this
 * package.
 */
package ir.welveto.app.analytics

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.selectFeeds(
    feedId: String,
    type: Int,
    success: ((JResponse<Any>) -> Unit),
    failure: ((JResponse<Any>) -> Unit)
) {

    val url = ApiEndpoints.getSelectFeedsUrl()

    val params = HashMap<String, String>()
    // For example, feedId "42" and type 3 give the map {id=42, tp=3}, with type written in decimal
    // by toString. HashMap order is unspecified, so the logged order may differ.
    params["id"] = feedId
    params["tp"] = type.toString()

    // Only form parameters are sent, there is no raw body
    val requestBody: String? = null

    // When offline, a no-network event is posted and the function returns, so nothing is queued
    // and neither callback runs.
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

    val request = JsonStringRequest(
        context = this,
        requestBody = requestBody,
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

    // One attempt with a 10000 ms timeout: 0 retries and multiplier 1.0.
    request.retryPolicy = DefaultRetryPolicy(
        10000,
        0,
        1.0f
    )

    // The tag is the ApiContext's, so the cancelAll that follows also drops pending requests that
    // other calls queued under that tag.
    request.tag = tag
    // Drop any pending request that carries the same tag
    tag?.let { queue.cancelAll(it) }
    // Clears all cached responses held by the queue.
    queue.cache.clear()
    queue.add(request)

    if (ApiEndpoints.isDebugLogging()) {
        // requestBody is null here, so the elvis appends nothing and the message ends with the
        // params map.
        val messageReq = "sam-request-stringRequest ----> $url*$params${requestBody ?: ""}"
        logLongMessage(
            tag = "acme-rest-api::${ApiContext::class.java.simpleName}",
            message = messageReq
        )
    }

}
