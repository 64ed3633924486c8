/*
 * Prepares safe payment for one dialog by posting its id and parsing the reply as
 * JResSafePaymentPrepare. When no connection is reported, only the no-network event is posted and
 * neither callback runs. Otherwise a success listener and an error listener feed one
 * JsonStringRequest, which gets a retry policy and tag and is queued after older requests with
 * that tag are cancelled.
 */
package ir.welveto.app.payment.safe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RetryPolicy
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSafePaymentPrepare
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

@Suppress("LocalVariableName")
fun ApiContext.prepareSafePayment(
    dialogId: String,
    success: (JResponse<JResSafePaymentPrepare>) -> Unit,
    failure: (JResponse<JResSafePaymentPrepare>) -> Unit
) {
    //PrepareSafePayment..
    val params = hashMapOf(
        "dialogID" to dialogId
    )

    val url = ApiEndpoints.safePaymentPrepareUrl
    val useCache: Boolean = false
    // A first attempt waits 10000 ms, then one retry with 20000 ms, since multiplier 1.0 adds
    // 10000 × 1.0.
    val retryPolicy: RetryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)

    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        // use custom parsing parsing to extract data
        val listener = SuccessListener(this, url,
            JResSafePaymentPrepare::class.java, useCache, success, failure, true,AlwaysTrue.instance)
        // Response.ErrorListener **************************************
        val errorListener = ErrorListener(this, url, useCache, failure, true,
            AlwaysTrue.instance)

        // The response class here must match the one given to the success listener above.
        val request = JsonStringRequest(
            this, null,
            params, Request.Method.POST, url,
            JResSafePaymentPrepare::class.java, useCache, success, failure, true, AlwaysTrue.instance,
            Request.Method.POST, url, listener, errorListener
        )

        // set retry policy
        request.setRetryPolicy(retryPolicy)

        // request tag
        request.setTag(tag)

        // cancel pending requests with this tag, clear the cache and enqueue
        queue.apply {
            // A null tag is skipped since cancelAll does not accept one; cancelling before add
            // spares the new request.
            if (tag != null) cancelAll(tag!!)
            // Drops every cached response in the queue, for all endpoints.
            cache.clear()
            add(request)
            val msg =
                "jordan-request-stringRequest ----> $url*${params ?: ""}"
            // Only logs when enabled, though the message is built regardless.
            if (ApiEndpoints.isLoggingEnabled) {
                logLongMessage("app-rest-api::${ApiContext::class.java.simpleName}", msg)
            }
        }
    }
}
