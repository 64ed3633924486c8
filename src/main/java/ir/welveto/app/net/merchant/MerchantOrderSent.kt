/*
 * Marks an order as sent by POSTing its ID, a sent type and, when given, a delivery tracking code
 * under the key dtc. Requests go through ApiContext's Volley queue with the same retry, tag and
 * cache steps as the other order calls. Every predicate lambda handed to the listeners and request
 * here returns false rather than true.
 */
package ir.welveto.app.net.merchant

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.merchantOrderSentAt(
    orderId: String,
    sentType: String,
    deliveryTrackingCode: String,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    val params: MutableMap<String, Any> = hashMapOf(
        "orderId" to orderId,
        "sentType" to sentType
    )

    // A blank tracking code leaves dtc out. For example, orderId "7", sentType "a" and code ""
    // send only orderId and sentType.
    if (!deliveryTrackingCode.isBlank()) {
        params["dtc"] = deliveryTrackingCode
    }

    val url = ApiEndpoints.merchantOrderSentAtUrl
    if (NetworkStatus.isNetworkAvailable(context)) {
        val successListener = SuccessListener(
            this,
            url,
            Any::class.java,
            false,
            success,
            failure,
            true
        ) { false }
        val errorListener =
            ErrorListener(this, url, false, failure, true) { false }
        val request = JsonStringRequest(
            this,
            null,
            params,
            Request.Method.POST,
            url,
            Any::class.java,
            false,
            success,
            failure,
            true,
            { false },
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
        request.setTag(tag)
        if (tag != null)
            queue.cancelAll(tag)
        queue.cache.clear()
        queue.add(request)
        // In debug builds the log line is the URL, a star, then the params map's toString, for
        // example url*{orderId=7, sentType=a}. HashMap does not guarantee key order in that text.
        if (ApiEndpoints.isDebugMode)
            logLongMessage(
                "sampleapp-rest-api::" + ApiContext::class.java.simpleName,
                "devuser-request-stringRequest ----> $url${"*" + params}"
            )
    } else {
        EventBusPoster.showNoNetwork()
    }
}
