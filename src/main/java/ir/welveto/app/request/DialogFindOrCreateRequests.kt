/*
 * Asks the server to find or create a dialog for a business, optionally tied to a payment info id.
 * It picks which business key to send, then posts, with the parsed `JResDialog` going to `success`
 * or `failure`. The request and both listeners get a predicate that is false for every status. The
 * call is tried once, with no retry. When offline, only the no-network event is posted.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResDialog
import ir.welveto.app.util.logLongMessage

internal fun ApiContext.dialogFindOrCreate(businessId: String, businessIdc: String, paymentInfoId: String?, success: (JResponse<JResDialog>) -> Unit, failure: (JResponse<JResDialog>) -> Unit) {
    val url = ApiEndpoints.dialogFindOrCreateUrl
    val params: HashMap<String, String> = hashMapOf()

    // `bi` wins over `bidc`: only one of them is sent. For example, `businessId=""` with
    // `businessIdc="7"` gives `{bidc=7}`, and two blank ids send neither key.
    if (!businessId.isBlank()) params["bi"] = businessId
    else if (!businessIdc.isBlank()) params["bidc"] = businessIdc

    // A null, empty or whitespace-only payment id leaves `pi` out of the map entirely.
    if (paymentInfoId != null && !paymentInfoId.isBlank()) params["pi"] = paymentInfoId

    if (NetworkStatus.NetworkUtils.isConnected(context)) {
        val request = JsonStringRequest(
            this,
            null,
            params,
            Request.Method.POST,
            url,
            JResDialog::class.java,
            false,
            success,
            failure,
            showError = true,
            popOnHide = { false },
            successListener = SuccessListener(
                this,
                url,
                JResDialog::class.java,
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

        // Zero retries, so one attempt with a 10 s timeout.
        request.retryPolicy = DefaultRetryPolicy(
            10000,
            0,
            1.0f
        )
        request.tag = this.tag
        queue.apply {
            // Cancels all requests sharing this context's tag before adding the new one. The cache
            // clear below empties the whole shared Volley cache.
            this@dialogFindOrCreate.tag?.let { cancelAll(it) }
            cache.clear()
            add(request)
        }
        if (ApiEndpoints.isLogEnabled()) logLongMessage(
            "acme-rest-api::" + ApiContext::class.java.simpleName,
            "jordan-request-stringRequest ----> $url*$params"
        )
    } else EventBusPoster.showNoNetwork()
}
