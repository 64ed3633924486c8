/*
 * Sends an empty POST form to the ad URL through Volley, after checking connectivity, and hands
 * the reply to callbacks typed as JResponse<Any>. The function is inline, but both callbacks are
 * noinline because they are stored in the listener and request objects rather than called in
 * place. The request is tagged with the context's tag, so a later call carrying the same tag
 * cancels this one before queueing its own.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.util.logLongMessage

inline fun ApiContext.requestAd(
    noinline success: (JResponse<Any>) -> Unit,
    noinline failure: (JResponse<Any>) -> Unit
) {
    val url = ApiEndpoints.getAdRequestUrl()
    val map = hashMapOf<String, String>()
    val popOnHide = AlwaysTrue.instance
    // When offline, only the event bus is notified and neither callback runs, so a caller waiting
    // for a result gets nothing.
    val isConnected = NetworkStatus.isConnected(context)
    if (!isConnected) {
        EventBusPoster.showNoNetwork()
        return
    }
    val successListener = SuccessListener(
        this,
        url,
        Any::class.java,
        false,
        success,
        failure,
        true,
        popOnHide,
    )
    val errorListener =
        ErrorListener(this, url, false, failure, true, popOnHide)
    val stringRequest = JsonStringRequest(
        this,
        null,
        map,
        Request.Method.POST,
        url,
        Any::class.java,
        false,
        success,
        failure,
        true,
        popOnHide,
        Request.Method.POST,
        url,
        successListener,
        errorListener,
        )
    // The timeout is 10000 ms with one retry; with Volley's default backoff multiplier of 1 the
    // retry's timeout grows to 20000 ms.
    stringRequest.setRetryPolicy(
        DefaultRetryPolicy(
            10000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    )
    stringRequest.setTag(this.tag)
    // Cancelling before add matters: the new request has the same tag, so cancelling afterwards
    // would cancel it too. The null check keeps Volley from rejecting a null tag.
    with(queue) {
        // drop pending requests carrying the same tag before queueing this one
        this@requestAd.tag?.let { cancelAll(it) }
        cache.clear()
        add(stringRequest)
    }
    if (ApiEndpoints.isDebugEnabled())
        logLongMessage(
            tag = ApiContext::class.java.simpleName.let { "myapp-rest-api::$it" },
            message = "tester" + "-request-" + "string" + "Request" + " ----> $url*$map"
        )
}
