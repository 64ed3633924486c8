/*
 * Posts an empty map to the map-filter endpoint and routes the parsed `JResFilter` result to
 * `success` or `failure`. The `popOnHide` predicate is false for all codes. The call gets one
 * retry. Like the sibling calls, it cancels this context's tagged requests and clears the cache
 * before queuing. When offline, it posts the no-network event instead of sending anything.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.util.logLongMessage

/**
 * Posts an empty map. Unlike most calls here, the request and both listeners show no error
 * dialog.
 */
internal fun ApiContext.getMapFilters(success: (JResponse<JResFilter>) -> Unit, failure: (JResponse<JResFilter>) -> Unit) {
    val url = ApiEndpoints.filterMapUrl
    // Nothing is ever put in this map, so the server receives no form fields.
    val params: HashMap<String, String> = hashMapOf()

    if (NetworkStatus.NetworkUtils.isConnected(context)) {
        val request = JsonStringRequest(
            this,
            null,
            params,
            Request.Method.POST,
            url,
            JResFilter::class.java,
            false,
            success,
            failure,
            showError = false,
            popOnHide = { false },
            successListener = SuccessListener(
                this,
                url,
                JResFilter::class.java,
                false,
                success,
                failure,
                false,
                { false }),
            errorListener = ErrorListener(
                this,
                url,
                false,
                failure,
                false,
                { false }))

        // One retry. The 1.0 multiplier doubles the timeout, so the second try may take up to 20
        // s.
        request.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            1.0f
        )
        request.tag = this.tag
        queue.apply {
            // Cancellation is by the shared context tag, so it also stops unrelated pending calls
            // made through the same context.
            this@getMapFilters.tag?.let { cancelAll(it) }
            cache.clear()
            add(request)
        }
        // With no params, the log line reads `url*{}`.
        if (ApiEndpoints.isLogEnabled()) logLongMessage(
            "acme-rest-api::" + ApiContext::class.java.simpleName,
            "jordan-request-stringRequest ----> $url*$params"
        )
    } else EventBusPoster.showNoNetwork()
}
