/*
 * Sends the alias, and an optional refer code, as a POST form to ApiEndpoints.profileEditUrl and
 * has the reply parsed as JResUser. Connectivity is checked after the form is built, and the
 * function does nothing further when offline. The same callbacks and popOnHide function go to both
 * listeners and the request. Queueing first cancels any pending request that has the same tag.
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

inline fun ApiContext.editProfile(
    alias: String,
    referCode: String?,
    noinline success: (JResponse<JResUser>) -> Unit,
    noinline failure: (JResponse<JResUser>) -> Unit
) {
    // The form is built before the connectivity check, so it is also the map that the debug log
    // prints.
    val map = hashMapOf(
        "bn" to alias,
        )
    // A null, empty or whitespace-only refer code is left out. For example, alias "abc" with
    // referCode "  " gives {bn=abc}, while referCode "R1" adds referCode=R1.
    if (!referCode.isNullOrBlank()) {
        map["referCode"] = referCode
    }
    val url = ApiEndpoints.profileEditUrl
    val popOnHide: (Int) -> Boolean = { false }
    // When offline, neither callback runs; only the no-network event is posted.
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
    // Timeout of 10000 ms and one retry, whose timeout becomes 20000 ms under the default backoff
    // multiplier.
    stringRequest.setRetryPolicy(
        DefaultRetryPolicy(
            10000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    )
    stringRequest.setTag(this.tag)
    // Cancelling must come before add, or the new request, which carries the same tag, would be
    // cancelled too.
    with(queue) {
        // drop pending requests carrying the same tag before queueing this one
        this@editProfile.tag?.let { cancelAll(it) }
        cache.clear()
        add(stringRequest)
    }
    if (ApiEndpoints.isDebugEnabled())
        logLongMessage(
            tag = ApiContext::class.java.simpleName.let { "myapp-rest-api::$it" },
            message = "tester" + "-request-" + "string" + "Request" + " ----> $url*$map"
        )
}
