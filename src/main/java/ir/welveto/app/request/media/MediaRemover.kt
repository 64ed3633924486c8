/*
 * Asks the server to remove a media item by its hash, and passes the untyped (Any) response to
 * success or failure. The flow is the same as the other string requests: build the form, check
 * connectivity, create the listeners and the JsonStringRequest, set retries, cancel pending
 * requests under the same tag, clear the cache and enqueue. It differs in passing
 * AlwaysTrue.instance as the code predicate instead of a lambda returning false.
 */
package ir.welveto.app.request.media

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.mediaRemove(
    mediaHash: String,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    val requestHashMap = HashMap<String, String>()
    // The hash goes under "hh" as given, and an empty hash is still sent.
    requestHashMap["hh"] = mediaHash
    val url = ApiEndpoints.mediaRemoveUrl
    val codeMapper = AlwaysTrue.instance
    if (NetworkStatus.networkUtils.isOnline(context)) {
        val jResponseListener =
            SuccessListener(
                this,
                url,
                Any::class.java,
                false,
                success,
                failure,
                true,
                codeMapper
            )
        val jsonErrorListener = ErrorListener(
            this,
            url,
            false,
            failure,
            true,
            codeMapper
        )
        val stringRequest =
            JsonStringRequest(
                this,
                null,
                requestHashMap,
                Request.Method.POST,
                url,
                Any::class.java,
                false,
                success,
                failure,
                true,
                codeMapper,
                Request.Method.POST,
                url,
                jResponseListener,
                jsonErrorListener
            )
        // The first try waits 10000 ms. The single default retry then waits 20000 ms, because
        // backoff 1 adds the current timeout once.
        stringRequest.retryPolicy =
            DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        stringRequest.tag = tag
        if (tag != null) queue.cancelAll(tag)
        // The whole queue cache is emptied, not just entries for this url.
        queue.cache.clear()
        queue.add(stringRequest)
        if (ApiEndpoints.isDebug) logLongMessage(
            "exampleapp-rest-api::" + ApiContext::class.java.simpleName,
            "sample-request-stringRequest ----> $url*$requestHashMap"
        )
    } else {
        // Offline, neither callback is called here; only the no-network event is posted.
        EventBusPoster.showNoNetwork()
    }
}
