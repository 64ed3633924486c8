/*
 * Sends an empty POST form to ApiEndpoints.profileGetUrl and has the reply parsed as JResUser,
 * after a connectivity check. Both noinline callbacks are passed to the success listener, and the
 * failure callback also goes to the error listener; the request receives both callbacks. The
 * request is tagged, and queueing it first cancels any earlier request that has the same tag.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResUser
import ir.welveto.app.util.logLongMessage

inline fun ApiContext.getProfile(
    noinline success: (JResponse<JResUser>) -> Unit,
    noinline failure: (JResponse<JResUser>) -> Unit
) {
    val url = ApiEndpoints.profileGetUrl
    val map = hashMapOf<String, String>()
    // This is a lambda that returns false for every Int, where the ad and settings reads pass
    // AlwaysTrue.instance. The same function goes to both listeners and to the request.
    val popOnHide: (Int) -> Boolean = { false }
    // When offline, this returns before any listener is built, so neither callback is invoked.
    val isConnected = NetworkStatus.isConnected(context)
    if (!isConnected) {
        EventBusPoster.showNoNetwork()
        return
    }
    val successListener = SuccessListener(
        this,
        url,
        JResUser::class.java,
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
        JResUser::class.java,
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
    // 10000 ms timeout with one retry; the default backoff doubles the retry's timeout to 20000
    // ms.
    stringRequest.setRetryPolicy(
        DefaultRetryPolicy(
            10000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    )
    stringRequest.setTag(this.tag)
    // Cancelling comes before add, because the new request shares the tag and would otherwise be
    // cancelled as well.
    with(queue) {
        // drop pending requests carrying the same tag before queueing this one
        this@getProfile.tag?.let { cancelAll(it) }
        cache.clear()
        add(stringRequest)
    }
    // With the empty map the debug line reads "tester-request-stringRequest ----> <url>*{}".
    if (ApiEndpoints.isDebugEnabled())
        logLongMessage(
            tag = ApiContext::class.java.simpleName.let { "myapp-rest-api::$it" },
            message = "tester" + "-request-" + "string" + "Request" + " ----> $url*$map"
        )
}
