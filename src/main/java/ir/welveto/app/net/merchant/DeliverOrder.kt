/*
 * Sends one order ID to the order-deliver endpoint as a POST through the Volley queue held by
 * ApiContext. The caller's success and failure callbacks go to the listeners and to the request
 * built here. When the device is offline nothing is queued and neither callback runs; a no-network
 * event is posted instead.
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

fun ApiContext.submitOrderDeliver(
    orderId: String,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    val params: MutableMap<String, Any> = hashMapOf(
        "orderId" to orderId
    )

    val url = ApiEndpoints.orderSubmitDeliverUrl
    if (NetworkStatus.isNetworkAvailable(context)) {
        val successListener = SuccessListener(
            this,
            url,
            Any::class.java,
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
            Any::class.java,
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
        // Volley retry policy: the first attempt waits 10000 ms and one retry is allowed. With
        // multiplier 1f, the retry's timeout grows to 20000 ms.
        request.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                1,
                1f
            )
        )
        request.setTag(tag)
        // Volley's cancelAll rejects a null tag, hence the check. It runs before add so the new
        // request is not cancelled along with earlier requests under the same tag.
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
