/*
 * Posts a service id and a filter type to the service-filters endpoint. The request and its
 * listeners route the parsed `JResFilter` to `success` or `failure`. The three error-related
 * predicates are identical and true only for 400, 401 and 5xx statuses. Without a connection,
 * nothing is queued and the no-network event is posted.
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

internal fun ApiContext.getFilters(serviceId: String, filterType: Int, success: (JResponse<JResFilter>) -> Unit, failure: (JResponse<JResFilter>) -> Unit) {
    val url = ApiEndpoints.serviceFiltersUrl
    val params: HashMap<String, String> = hashMapOf()
    params["si"] = serviceId
    // The type is sent as its decimal text, so `filterType = 3` becomes `tp=3`.
    params["tp"] = filterType.toString()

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
                showError = true,
                popOnHide = { statusCode ->  statusCode in 500..599 || statusCode == 400 || statusCode == 401 },
                successListener = SuccessListener(this, url, JResFilter::class.java, false, success, failure, true, { statusCode -> statusCode in 500..599 || statusCode == 400 || statusCode == 401 }),
                errorListener = ErrorListener(this, url, false, failure, true, { statusCode -> statusCode in 500..599 || statusCode == 400 || statusCode == 401 }))

        // One retry. With multiplier 1.0 the timeout doubles, giving attempts of 10 s and then up
        // to 20 s.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        request.tag = this.tag
        queue.apply {
            // Any pending request with the same context tag is cancelled first, even one for a
            // different endpoint. A null tag skips this step.
            this@getFilters.tag?.let { cancelAll(it) }
            cache.clear()
            add(request)
        }
        // Logs as `url*{si=…, tp=…}` only when logging is on.
        if (ApiEndpoints.isLogEnabled()) logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, "jordan-request-stringRequest ----> $url*$params")
    } else EventBusPoster.showNoNetwork()
}
