/*
 * Reports a merchant's rejection of an order by POSTing the order ID, a reject type and an
 * optional description to the reject endpoint through ApiContext's Volley queue. The steps match
 * the other order calls here: build the listeners, wrap them in one request, set retry and tag,
 * cancel older tagged requests, clear the cache, then enqueue. When offline, only a no-network
 * event is posted.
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

fun ApiContext.merchantOrderReject(
    orderId: String, description: String,
    rejectType: String,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    val params: MutableMap<String, Any> = hashMapOf(
        "orderId" to orderId,
        "rejectType" to rejectType
    )

    // isBlank treats empty and whitespace-only text alike, so a description of "  " sends no
    // description key at all rather than an empty value.
    if (!description.isBlank())
        params["description"] = description

    val url = ApiEndpoints.merchantOrderRejectUrl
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
        // Clearing empties the whole queue cache, not only entries for this URL, so every other
        // cached response is dropped too.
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
