/*
 * Sends the screen name as the single form parameter "name" through the ApiContext queue. The body
 * is left null, so the data goes only in params. The request is tried once with a 10-second
 * timeout and replaces any pending request under the same tag. The whole queue cache is emptied
 * just before it is added.
 */
package ir.welveto.app.analytics

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

/**
 * Posts the screen name as a form parameter with showError set to true, without a connectivity
 * check.
 */
fun ApiContext.sendScreen(
    screenName: String,
    success: ((JResponse<Any>) -> Unit),
    failure: ((JResponse<Any>) -> Unit)
) {

    // Only form parameters are sent, there is no raw body
    val requestBody: String? = null

    val params = HashMap<String, String>()
    // The value goes in unchanged. No check is made here, so an empty screenName is put in as an
    // empty string.
    params["name"] = screenName

    val url = ApiEndpoints.getSendScreenUrl()

    // Built before the request because JsonStringRequest takes this listener and innerError as
    // arguments.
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
            requestBody = requestBody,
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

    // 10000 ms timeout, 0 retries, multiplier 1.0: one attempt only.
    request.retryPolicy = DefaultRetryPolicy(
        10000,
        0,
        1.0f
    )

    // With a null tag, nothing is cancelled and the request is queued untagged.
    request.tag = tag
    // Drop any pending request that carries the same tag
    tag?.let { queue.cancelAll(it) }
    // Clears every cached response in the queue, not only those for this endpoint.
    queue.cache.clear()
    // Added after cancelAll, so it is not cancelled along with the older requests under its tag.
    queue.add(request)

    if (ApiEndpoints.isDebugLogging()) {
        // requestBody is null, so the message is the url, an asterisk and the params map, for
        // example {name=Home}.
        val messageReq = "sam-request-stringRequest ----> $url*$params${requestBody ?: ""}"
        logLongMessage(
            tag = "acme-rest-api::${ApiContext::class.java.simpleName}",
            message = messageReq
        )
    }

}
