/*
 * Fetches payment details for one payment id and delivers the parsed `JPaymentInfo` to `success`
 * or `failure` through the request and its listeners. The call sends a single `id` field, allows
 * one retry, and passes `showError` as true. Before the request is added, other requests with this
 * context's tag are cancelled and the Volley cache is cleared. When offline, neither callback
 * fires and the no-network event is posted.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JPaymentInfo
import ir.welveto.app.models.JResponse
import ir.welveto.app.util.logLongMessage

internal fun ApiContext.getPaymentInfo(paymentId: String, success: (JResponse<JPaymentInfo>) -> Unit, failure: (JResponse<JPaymentInfo>) -> Unit) {
    val url = ApiEndpoints.paymentInfoUrl
    val params: HashMap<String, String> = hashMapOf()
    // The id is sent as given. A blank id is not filtered out here, unlike the optional fields in
    // other calls.
    params["id"] = paymentId

    if (NetworkStatus.NetworkUtils.isConnected(context)) {
        // This popOnHide lambda is true for every status code, unlike the 5xx/400/401 one used by
        // several other calls.
        val request = JsonStringRequest(
            this,
            null,
            params,
            Request.Method.POST,
            url,
            JPaymentInfo::class.java,
            false,
            success,
            failure,
            showError = true,
            popOnHide = { true },
            successListener = SuccessListener(
                this,
                url,
                JPaymentInfo::class.java,
                false,
                success,
                failure,
                true,
                { true }),
            errorListener = ErrorListener(
                this,
                url,
                false,
                failure,
                true,
                { true }))

        // Timeouts are 10 s, then up to 20 s for the single retry, because the 1.0 multiplier adds
        // the current timeout to itself.
        request.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            1.0f
        )
        request.tag = this.tag
        queue.apply {
            // Cancels every request carrying this tag, then empties the whole shared cache before
            // this request is added.
            this@getPaymentInfo.tag?.let { cancelAll(it) }
            cache.clear()
            add(request)
        }
        // Logs `url*{id=…}` only when logging is enabled.
        if (ApiEndpoints.isLogEnabled()) logLongMessage(
            "acme-rest-api::" + ApiContext::class.java.simpleName,
            "jordan-request-stringRequest ----> $url*$params"
        )
    } else EventBusPoster.showNoNetwork()
}
