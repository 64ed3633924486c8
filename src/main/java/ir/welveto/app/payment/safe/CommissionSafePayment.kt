/*
 * Asks the server for the safe-payment commission on a deal described by a BShipmentData, posting
 * its fields as form parameters. The reply is parsed as JCommission, and that same class goes to
 * both the success listener and the request so they agree on the type. Without a connection it
 * only posts the no-network event and neither callback runs. Otherwise the request is built from
 * both listeners, given a retry policy and tag, and queued after older requests with that tag are
 * cancelled.
 */
package ir.welveto.app.payment.safe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RetryPolicy
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JCommission
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BShipmentData
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import ir.welveto.app.util.removeSeparator

@Suppress("LocalVariableName")
fun ApiContext.commissionSafePayment(
    body: BShipmentData,
    success: (JResponse<JCommission>) -> Unit,
    failure: (JResponse<JCommission>) -> Unit
) {
    // Price is passed through removeSeparator with ',' before sending; for both shipping fields
    // only the first component is sent, as a string.
    val params = hashMapOf(
        "dialogID" to body.dialogId,
        "title" to body.title,
        "description" to body.descript,
        "price" to removeSeparator(body.price, ','),
        "shippingType" to body.shippmentType.first.toString(),
        "shippingTime" to body.shippmentTime.first.toString()
    )

    val url = ApiEndpoints.safePaymentCommissionUrl
    val useCache: Boolean = false
    // Timeout 10000 ms, one retry, multiplier 1.0, so the retry's timeout becomes 20000 ms.
    val retryPolicy: RetryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)

    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        // use custom parsing parsing to extract data
        val listener = SuccessListener(this, url,
            JCommission::class.java, useCache, success, failure, true,AlwaysTrue.instance)
        // Response.ErrorListener **************************************
        val errorListener = ErrorListener(this, url, useCache, failure, true,
            AlwaysTrue.instance)

        // The method and url are passed twice, once with the parameters and once with the
        // listeners, and both pairs must match.
        val request = JsonStringRequest(
            this, null,
            params, Request.Method.POST, url,
            JCommission::class.java, useCache, success, failure, true, AlwaysTrue.instance,
            Request.Method.POST, url, listener, errorListener
        )

        // set retry policy
        request.setRetryPolicy(retryPolicy)

        // request tag
        request.setTag(tag)

        // cancel pending requests with this tag, clear the cache and enqueue
        queue.apply {
            // cancelAll does not accept a null tag; cancelling before add keeps this new request
            // alive.
            if (tag != null) cancelAll(tag!!)
            // Clears the entire queue cache, affecting every endpoint.
            cache.clear()
            add(request)
            val msg =
                "jordan-request-stringRequest ----> $url*${params ?: ""}"
            // Message text is built every time but only logged when enabled.
            if (ApiEndpoints.isLoggingEnabled) {
                logLongMessage("app-rest-api::${ApiContext::class.java.simpleName}", msg)
            }
        }
    }
}
