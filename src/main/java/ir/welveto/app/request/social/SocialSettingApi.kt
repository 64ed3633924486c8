/*
 * Changes one setting of a social connection by posting the connection id and a flag as form
 * parameters, and reports the result, typed as Any, through the caller's lambdas. No body is sent.
 * When offline, only the no-network event is posted and neither lambda runs. Otherwise listeners
 * and a JsonStringRequest sharing url, callbacks and popOnHide are queued under the context's tag,
 * after older requests with that tag are cancelled.
 */
package ir.welveto.app.request.social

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

fun ApiContext.changeSocialSetting(
        socialConnectionId: String,
        ai: Boolean,
        success: (JResponse<Any>) -> Unit,
        failure: (JResponse<Any>) -> Unit) {
    val params = HashMap<String, String?>().apply {
        put("sc", socialConnectionId)
        // The Boolean is sent as text, so ai = true gives "ai" = "true" and false gives "false".
        put("ai", ai.toString())
    }
    val url = ApiEndpoints.socialConnectEditUrl
    // popOnHide answers false for every Int it is given.
    val popOnHide: (Int) -> Boolean = { false }
    if (!NetworkStatus.networkUtils.isNetworkAvailable(this.context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    val responseType = Any::class.java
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
    // One retry with multiplier 1: a 10 s attempt, then a 20 s one.
    stringRequest.setRetryPolicy(DefaultRetryPolicy(10 * 1000, 1, 1f))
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
