/*
 * Posts one `hash` parameter to the shortener endpoint. The request and its success and error
 * listeners deliver a `JResponse<JResDeeplinkShorter>` to `success` or `failure`. When the device
 * is offline, no request is built, neither callback runs, and the no-network event is posted
 * instead. The request and both listeners receive the same status-code predicate.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResDeeplinkShorter
import ir.welveto.app.util.logLongMessage

internal fun ApiContext.deeplinkShorter(hash: String, success: (JResponse<JResDeeplinkShorter>) -> Unit, failure: (JResponse<JResDeeplinkShorter>) -> Unit) {
    val url = ApiEndpoints.shortenerGetUrl
    val params: HashMap<String, String> = hashMapOf()
    params["hash"] = hash

    if (NetworkStatus.NetworkUtils.isConnected(context)) {
        // The predicate passed three times below is true only for 400, 401 and 500–599. For
        // example, 503 and 401 give true, while 404 and 200 give false.
        val request = JsonStringRequest(
                this,
                null,
                params,
                Request.Method.POST,
                url,
                JResDeeplinkShorter::class.java,
                false,
                success,
                failure,
                showError = true,
                popOnHide = { statusCode ->  statusCode in 500..599 || statusCode == 400 || statusCode == 401 },
                successListener = SuccessListener(this, url, JResDeeplinkShorter::class.java, false, success, failure, true, { statusCode -> statusCode in 500..599 || statusCode == 400 || statusCode == 401 }),
                errorListener = ErrorListener(this, url, false, failure, true, { statusCode -> statusCode in 500..599 || statusCode == 400 || statusCode == 401 }))

        // The timeout is 10 s with one retry. Volley grows the timeout by itself times the 1.0
        // multiplier, so the second attempt waits up to 20 s.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        request.tag = this.tag
        queue.apply {
            // Every request carrying this context's tag is cancelled, not only earlier shortener
            // calls. This leaves just this call in flight for the context. A null tag cancels
            // nothing.
            this@deeplinkShorter.tag?.let { cancelAll(it) }
            cache.clear()
            add(request)
        }
        // Logs the URL and the params map joined by `*`, for example `url*{hash=abc}`, but only
        // when logging is enabled.
        if (ApiEndpoints.isLogEnabled()) logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, "jordan-request-stringRequest ----> $url*$params")
    } else EventBusPoster.showNoNetwork()
}
