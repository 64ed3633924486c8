/*
 * Sends a report to the server as a JSON body built from a `BReport`. The response is parsed as
 * `Any` and passed to `success` or `failure`. Unlike form-parameter calls, the params map is empty
 * and all data travels in the body. The call is not retried, no status code sets `popOnHide`, and
 * an offline device gets only the no-network event.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.Gson
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BReport
import ir.welveto.app.util.logLongMessage

internal fun ApiContext.report(data: BReport, success: (JResponse<Any>) -> Unit, failure: (JResponse<Any>) -> Unit) {
    val url = ApiEndpoints.reportUrl
    val params: HashMap<String, String> = hashMapOf()
    // Gson serialises the report's fields to a JSON string, which becomes the request body.
    val body = Gson().toJson(data)

    if (NetworkStatus.NetworkUtils.isConnected(context)) {
        val request = JsonStringRequest(
            this,
            body,
            params,
            Request.Method.POST,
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

        // One attempt only, with a 10 s timeout.
        request.retryPolicy = DefaultRetryPolicy(
            10000,
            0,
            1.0f
        )
        request.tag = this.tag
        queue.apply {
            // Cancels other pending requests with this context's tag, including ones for other
            // endpoints, and then clears the cache.
            this@report.tag?.let { cancelAll(it) }
            cache.clear()
            add(request)
        }
        // The JSON body follows the empty map in the log, for example `url*{}{"…":…}`.
        if (ApiEndpoints.isLogEnabled()) logLongMessage(
            "acme-rest-api::" + ApiContext::class.java.simpleName,
            "jordan-request-stringRequest ----> $url*$params${body ?: ""}"
        )
    } else EventBusPoster.showNoNetwork()
}
