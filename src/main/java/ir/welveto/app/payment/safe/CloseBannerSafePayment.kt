/*
 * Reports to the server that the safe-payment banner was closed, by a POST with an empty parameter
 * map and a reply read as Any. When no connection is reported, only the no-network event is posted
 * and no callback runs. Otherwise listeners, request, retry policy and tag are set up in that
 * order and the request is queued.
 */
package ir.welveto.app.payment.safe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RetryPolicy
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

@Suppress("LocalVariableName")
fun ApiContext.closeBannerSafePayment(success: (JResponse<Any>) ->Unit, failure: (JResponse<Any>) ->Unit) {
    val url = ApiEndpoints.safePaymentBannerClosedUrl
    // The map is empty, yet the request is still a POST, and the log below prints it as {}.
    val params = hashMapOf<String,String>()
    val useCache: Boolean = false
    // A first attempt waits 10000 ms, then one retry waits 20000 ms, since multiplier 1.0 adds
    // 10000 × 1.0.
    val retryPolicy: RetryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)

    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        // use custom parsing parsing to extract data
        val listener = SuccessListener(this, url,
            Any::class.java, useCache, success, failure, true, AlwaysTrue.instance)
        // Response.ErrorListener **************************************
        val errorListener = ErrorListener(this, url, useCache, failure, true,
            AlwaysTrue.instance)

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
            // A null tag is skipped because cancelAll does not accept one; cancelling precedes add
            // so this request is not itself cancelled.
            if (tag != null) cancelAll(tag!!)
            // Clears every cached response in the queue, not only this endpoint's.
            cache.clear()
            add(request)
            val msg =
                "jordan-request-stringRequest ----> $url*$params"
            if (ApiEndpoints.isLoggingEnabled) {
                logLongMessage("app-rest-api::${ApiContext::class.java.simpleName}", msg)
            }
        }

    }
}
