/*
 * Calls the request-prepare endpoint with no parameters and passes the parsed `JResRequestPrepare`
 * to `success` or `failure`. The request and its listeners share a predicate that is false for
 * every status. The call is tried once. Earlier tagged requests are cancelled and the cache is
 * cleared before this request is added. When offline, the no-network event is posted instead.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResRequestPrepare
import ir.welveto.app.util.logLongMessage

internal fun ApiContext.requestPrepare(success: (JResponse<JResRequestPrepare>) -> Unit, failure: (JResponse<JResRequestPrepare>) -> Unit) {
    val url = ApiEndpoints.requestPrepareUrl
    // Left empty, so the server receives no form fields and the log shows `url*{}`.
    val params: HashMap<String, String> = hashMapOf()

    if (NetworkStatus.NetworkUtils.isConnected(context)) {
        val request = JsonStringRequest(
                this,
                null,
                params,
                Request.Method.POST,
                url,
                JResRequestPrepare::class.java,
                false,
                success,
                failure,
                showError = true,
                popOnHide = { false },
                successListener = SuccessListener(this, url, JResRequestPrepare::class.java, false, success, failure, true, { false }),
                errorListener = ErrorListener(this, url, false, failure, true, { false }))

        // Zero retries, so a single attempt that times out after 10 s.
        request.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
        request.tag = this.tag
        queue.apply {
            // Cancels everything tagged by this context, not only earlier prepare calls.
            this@requestPrepare.tag?.let { cancelAll(it) }
            cache.clear()
            add(request)
        }
        if (ApiEndpoints.isLogEnabled()) logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, "jordan-request-stringRequest ----> $url*$params")
    } else EventBusPoster.showNoNetwork()
}
