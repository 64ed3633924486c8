/*
 * Fetches one order's details by POSTing the order ID to the order-get endpoint through
 * ApiContext's Volley queue. The listeners and the request are given JResOrderInfo::class.java,
 * matching the JResponse<JResOrderInfo> type of the callbacks. Retry, tagging, cancel and cache
 * clearing follow the same order as the other order calls.
 */
package ir.welveto.app.net.merchant

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResOrderInfo
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.orderInfo(
    orderId: String,
    success: (JResponse<JResOrderInfo>) -> Unit,
    failure: (JResponse<JResOrderInfo>) -> Unit
) {
    val params: MutableMap<String, Any> = hashMapOf(
        "orderId" to orderId
    )

    val url = ApiEndpoints.orderGetUrl
    // The connectivity check gates everything below. When offline, neither success nor failure is
    // called, so a caller waiting on a callback gets only the no-network event.
    if (NetworkStatus.isNetworkAvailable(context)) {
        val successListener = SuccessListener(
            this,
            url,
            JResOrderInfo::class.java,
            false,
            success,
            failure,
            true
        ) { true }
        val errorListener =
            ErrorListener(this, url, false, failure, true) { true }
        val request = JsonStringRequest(
            this,
            null,
            params,
            Request.Method.POST,
            url,
            JResOrderInfo::class.java,
            false,
            success,
            failure,
            true,
            { true },
            Request.Method.POST,
            url,
            successListener,
            errorListener
        )
        request.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                1,
                1f
            )
        )
        // The tag comes from ApiContext, so starting this call cancels any pending request queued
        // with the same tag, including an earlier orderInfo still in flight.
        request.setTag(tag)
        if (tag != null)
            queue.cancelAll(tag)
        queue.cache.clear()
        queue.add(request)
        if (ApiEndpoints.isDebugMode)
            logLongMessage(
                "sampleapp-rest-api::" + ApiContext::class.java.simpleName,
                "devuser-request-stringRequest ----> $url${
                    "*" + params
                }"
            )
    } else {
        EventBusPoster.showNoNetwork()
    }
}
