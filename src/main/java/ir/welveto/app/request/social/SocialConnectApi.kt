/*
 * Asks the server to start a social connection of the given type and passes the parsed
 * JResSocialConnect result or the failure to the caller. The type travels as the single form
 * parameter "tp", with no request body. When no network is found, only the no-network event is
 * posted and the call ends without any callback. Otherwise listeners and a JsonStringRequest
 * sharing url, callbacks and popOnHide are queued under the context's tag.
 */
package ir.welveto.app.request.social

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSocialConnect
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.socialConnect(
        socialType: Int,
        success: (JResponse<JResSocialConnect>) -> Unit,
        failure: (JResponse<JResSocialConnect>) -> Unit) {
    val params = HashMap<String, String?>().apply {
        // The Int is sent as decimal text, so a socialType of 3 becomes "tp" = "3".
        put("tp", socialType.toString())
    }
    val url = ApiEndpoints.socialConnectUrl
    // popOnHide answers false for every Int it is given.
    val popOnHide: (Int) -> Boolean = { false }
    if (!NetworkStatus.networkUtils.isNetworkAvailable(this.context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    val responseType = JResSocialConnect::class.java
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
            body = null,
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
    // Zero retries: one attempt with a 10 s timeout, and Volley does not resend on timeout.
    stringRequest.setRetryPolicy(DefaultRetryPolicy(10 * 1000, 0, 1f))
    stringRequest.setTag(tag)
    // Cancel pending requests with the same tag and clear the cache before enqueueing
    if (tag != null) {
        // Volley rejects a null tag in cancelAll; cancelling before add keeps the new request out
        // of the cancel.
        queue.cancelAll(tag)
    }
    // This clears the whole cache of the shared queue, not only this URL's entry.
    queue.cache.clear()
    queue.add(stringRequest)
    val msg = "jdoe-request-stringRequest ----> ${url}*${params}"
    if (ApiEndpoints.isDebugLogEnabled()) {
        logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", msg)
    }
}
