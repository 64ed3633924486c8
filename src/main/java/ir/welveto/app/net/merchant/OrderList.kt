/*
 * Requests one page of orders, optionally filtered by a type, with the listeners and request typed
 * for an array of JOrder. Page and type travel as POST params pg and tp through ApiContext's
 * Volley queue. Like the order-sent call, its predicate lambdas return false, and when offline it
 * only posts a no-network event.
 */
package ir.welveto.app.net.merchant

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.user.JOrder
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.orderList(
    page: Int,
    type: String?,
    success: (JResponse<Array<JOrder>>) -> Unit,
    failure: (JResponse<Array<JOrder>>) -> Unit
) {
    // The page number is sent as text, so page 3 becomes "3". No range check is made, so zero or
    // negative pages go out unchanged.
    val params: MutableMap<String, Any> = hashMapOf(
        "pg" to "$page"
    )
    // A null type omits tp entirely, while an empty string is still sent as an empty tp.
    if (type != null)
        params["tp"] = type

    val url = ApiEndpoints.orderListUrl
    if (NetworkStatus.isNetworkAvailable(context)) {
        val successListener = SuccessListener(
            this,
            url,
            Array<JOrder>::class.java,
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
            Array<JOrder>::class.java,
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
        // add comes last, after cancelAll, so this new request survives the cancel of its own tag.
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
