/*
 * Sends an empty POST form to ApiEndpoints.profileGetSettingsUrl and has the reply parsed as
 * JResSettings, passing the parsed response to success or failure. Like requestAd, and unlike the
 * profile and settings-write calls, it hands AlwaysTrue.instance to both listeners and the request
 * as popOnHide. The request is tagged, and any queued request with the same tag is cancelled
 * before this one is added.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSettings
import ir.welveto.app.util.logLongMessage

inline fun ApiContext.getSettings(
    noinline success: (JResponse<JResSettings>) -> Unit,
    noinline failure: (JResponse<JResSettings>) -> Unit
) {
    val url = ApiEndpoints.profileGetSettingsUrl
    val map = hashMapOf<String, String>()
    val popOnHide = AlwaysTrue.instance
    // When offline, this returns early, so neither success nor failure is called.
    val isConnected = NetworkStatus.isConnected(context)
    if (!isConnected) {
        EventBusPoster.showNoNetwork()
        return
    }
    val successListener = SuccessListener(
        this,
        url,
        JResSettings::class.java,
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
        JResSettings::class.java,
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
    // A 10000 ms timeout with one retry; Volley's default backoff multiplier of 1 raises the
    // retry's timeout to 20000 ms.
    stringRequest.setRetryPolicy(
        DefaultRetryPolicy(
            10000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    )
    stringRequest.setTag(this.tag)
    // Cancelling precedes add because the new request shares the tag; the Volley response cache is
    // also cleared before the request is queued.
    with(queue) {
        // drop pending requests carrying the same tag before queueing this one
        this@getSettings.tag?.let { cancelAll(it) }
        cache.clear()
        add(stringRequest)
    }
    // Debug output has the tag "myapp-rest-api::ApiContext" and shows the URL followed by the
    // empty map.
    if (ApiEndpoints.isDebugEnabled())
        logLongMessage(
            tag = ApiContext::class.java.simpleName.let { "myapp-rest-api::$it" },
            message = "tester" + "-request-" + "string" + "Request" + " ----> $url*$map"
        )
}
