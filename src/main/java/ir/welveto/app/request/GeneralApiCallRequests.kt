/*
 * Sends an arbitrary call described by a `JApiCall`. The method, URL and body all come from that
 * object rather than from a fixed endpoint. The response is parsed as plain `Any` and handed to
 * `success` or `failure`. No status code triggers the `popOnHide` predicate, the call is not
 * retried, and an offline device gets only the no-network event.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JApiCall
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.toVolleyRequestMethod
import ir.welveto.app.util.logLongMessage

internal fun ApiContext.generalApiCall(apiCall: JApiCall, success: (JResponse<Any>) -> Unit, failure: (JResponse<Any>) -> Unit) {

    // The Volley method constant is derived from the call object via the `toVolleyRequestMethod`
    // extension.
    val volleyRequestMethod = apiCall.toVolleyRequestMethod()
    val url = apiCall.url
    val params: HashMap<String, String> = hashMapOf()
    val body = apiCall.body

    if (NetworkStatus.NetworkUtils.isConnected(context)) {
        // The params map stays empty. All payload travels in `body`, which may be null.
        val request = JsonStringRequest(
            this,
            body,
            params,
            volleyRequestMethod,
            url,
            Any::class.java,
            false,
            success,
            failure,
            showError = true,
            popOnHide = { false },
            successListener = SuccessListener(
                this,
                url,
                Any::class.java,
                false,
                success,
                failure,
                true,
                { false }),
            errorListener = ErrorListener(
                this,
                url,
                false,
                failure,
                true,
                { false }))

        // A single 10 s attempt, with no retry.
        request.retryPolicy = DefaultRetryPolicy(
            10000,
            0,
            1.0f
        )
        request.tag = this.tag
        queue.apply {
            // Clears out every queued request tagged by this context before queuing this one, then
            // empties the shared cache.
            this@generalApiCall.tag?.let { cancelAll(it) }
            cache.clear()
            add(request)
        }
        // When present, the body is appended straight after the params with no separator, for
        // example `url*{}{"k":1}`.
        if (ApiEndpoints.isLogEnabled()) logLongMessage(
            "acme-rest-api::" + ApiContext::class.java.simpleName,
            "jordan-request-stringRequest ----> $url*$params" + if (body != null) body else ""
        )
    } else EventBusPoster.showNoNetwork()
}
