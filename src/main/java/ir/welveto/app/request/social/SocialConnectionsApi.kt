/*
 * Fetches the list of social connections from the server with a POST carrying no body and no
 * parameters, and hands the parsed JResSocialConnections or the failure to the caller's lambdas.
 * When no network is found, only the no-network event is posted and neither lambda runs. Otherwise
 * the two listeners and the JsonStringRequest are built with the same url, callbacks and
 * popOnHide, then queued under the context's tag after older requests with that tag are cancelled.
 */
package ir.welveto.app.request.social

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSocialConnections
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.connections(
        success: (JResponse<JResSocialConnections>) -> Unit,
        failure: (JResponse<JResSocialConnections>) -> Unit) {
    val url = ApiEndpoints.socialConnectionsUrl
    val body: String? = null
    val params = HashMap<String, String?>()
    // A server error's dialog never closes the screen here. Volley's retry policy below is apart
    // from this and still allows one retry.
    val popOnHide: (Int) -> Boolean = { false }
    // Returning here skips both callbacks, so callers waiting on success or failure get neither
    // when offline.
    if (!NetworkStatus.networkUtils.isNetworkAvailable(this.context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    val responseType = JResSocialConnections::class.java
    val listener = SuccessListener(
            apiContext = this,
            url = url,
            type = responseType,
            silent = false,
            success = success,
            failure = failure,
            showError = true,
            popOnHide = popOnHide)
    val errorListener = ErrorListener(
            apiContext = this,
            url = url,
            silent = false,
            failure = failure,
            showError = true,
            popOnHide = popOnHide)
    val queue = queue
    val stringRequest = JsonStringRequest(
            apiContext = this,
            body = body,
            params = params,
            method_ = Request.Method.POST,
            url = url,
            responseType = responseType,
            silent = false,
            failure = failure,
            success = success,
            showError = true,
            popOnHide = popOnHide,
            method = Request.Method.POST,
            realUrl = url,
            listener = listener,
            errorListener = errorListener
    )
    // With multiplier 1, the single retry doubles the timeout: 10 s first, then 20 s.
    stringRequest.setRetryPolicy(DefaultRetryPolicy(10 * 1000, 1, 1f))
    stringRequest.setTag(tag)
    // Cancel pending requests with the same tag and clear the cache before enqueueing
    if (tag != null) {
        // Volley rejects a null tag in cancelAll; cancelling before add keeps the new request out
        // of the cancel.
        queue.cancelAll(tag)
    }
    // This empties the cache for every request on this queue, not just this one.
    queue.cache.clear()
    queue.add(stringRequest)
    // The params map is empty here, so the log shows the URL followed by "*{}".
    val msg = "jdoe-request-stringRequest ----> ${url}*${params}"
    if (ApiEndpoints.isDebugLogEnabled()) {
        logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", msg)
    }
}
