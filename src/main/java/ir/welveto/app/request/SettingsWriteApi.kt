/*
 * Posts a single key and integer value to ApiEndpoints.profileSetSettingsUrl, checking
 * connectivity first, and delivers the reply as JResponse<Any>. The form, listeners and request
 * are built in that order, all sharing the same callbacks and a popOnHide lambda that returns
 * false. Unlike the other calls, this one makes a single attempt with no retry. Queueing first
 * cancels any request that carries the same tag.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.util.logLongMessage

inline fun ApiContext.setSettings(
    key: String,
    value: Int,
    noinline success: (JResponse<Any>) -> Unit,
    noinline failure: (JResponse<Any>) -> Unit
) {
    // The form has exactly one entry, with the value written as decimal text: key "x" with value
    // -5 gives {x=-5}.
    val map = hashMapOf(
        key to "$value",
        )
    val url = ApiEndpoints.profileSetSettingsUrl
    val popOnHide: (Int) -> Boolean = { false }
    // When offline, the caller's callbacks are never invoked.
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
    // Zero retries: one attempt with a 10000 ms timeout, after which the error listener receives
    // the failure.
    stringRequest.setRetryPolicy(
        DefaultRetryPolicy(
            10000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    )
    stringRequest.setTag(this.tag)
    // Cancelling before add keeps the new request, which has the same tag, from being cancelled.
    with(queue) {
        // drop pending requests carrying the same tag before queueing this one
        this@setSettings.tag?.let { cancelAll(it) }
        cache.clear()
        add(stringRequest)
    }
    if (ApiEndpoints.isDebugEnabled())
        logLongMessage(
            tag = ApiContext::class.java.simpleName.let { "myapp-rest-api::$it" },
            message = "tester" + "-request-" + "string" + "Request" + " ----> $url*$map"
        )
}
