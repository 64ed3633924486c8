/*
 * Posts a new safe-payment deal built from a BShipmentData, with the same six parameters the
 * commission call sends but to a different endpoint and with the reply read as Any. With no
 * connection reported it only posts the no-network event and neither callback runs. Otherwise both
 * listeners are created first, then passed with the callbacks into one JsonStringRequest. The
 * request gets its retry policy and tag, and older requests under that tag are cancelled before it
 * is queued.
 */
package ir.welveto.app.payment.safe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RetryPolicy
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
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
fun ApiContext.newDealSafePayment(
    body: BShipmentData,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    // The price goes through removeSeparator with ',' first; shipping type and time send only
    // their first component as strings.
    val params = hashMapOf(
        "dialogID" to body.dialogId,
        "title" to body.title,
        "description" to body.descript,
        "price" to removeSeparator(body.price, ','),
        "shippingType" to body.shippmentType.first.toString(),
        "shippingTime" to body.shippmentTime.first.toString()
    )

    val url = ApiEndpoints.safePaymentNewDealUrl
    val useCache: Boolean = false
    // The request waits 10000 ms, then retries once with 20000 ms, because multiplier 1.0 adds
    // 10000 × 1.0.
    val retryPolicy: RetryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)

    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        // use custom parsing parsing to extract data
        val listener = SuccessListener(this, url,
            Any::class.java, useCache, success, failure, true,AlwaysTrue.instance)
        // Response.ErrorListener **************************************
        val errorListener = ErrorListener(this, url, useCache, failure, true,
            AlwaysTrue.instance)

        // The body class, callbacks and predicate repeat those given to the listeners and must
        // stay in step with them.
        val request = JsonStringRequest(
            this, null,
            params, Request.Method.POST, url,
            Any::class.java, useCache, success, failure, true, AlwaysTrue.instance,
            Request.Method.POST, url, listener, errorListener
        )

        // set retry policy
        request.setRetryPolicy(retryPolicy)

        // request tag
        request.setTag(tag)

        // cancel pending requests with this tag, clear the cache and enqueue
        queue.apply {
            // cancelAll does not accept a null tag; cancelling first avoids cancelling the request
            // added next.
            if (tag != null) cancelAll(tag!!)
            // Wipes the whole queue cache, not just this url.
            cache.clear()
            add(request)
            val msg =
                "jordan-request-stringRequest ----> $url*${params ?: ""}"
            // Logging is skipped unless enabled, though the message is always built.
            if (ApiEndpoints.isLoggingEnabled) {
                logLongMessage("app-rest-api::${ApiContext::class.java.simpleName}", msg)
            }
        }

    }
}
