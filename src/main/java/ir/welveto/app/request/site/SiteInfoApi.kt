/*
 * Asks the server for site information with a POST that has no body and no parameters, and hands
 * the parsed JResSiteInfo result or the failure to the caller's lambdas. The success listener, the
 * error listener and the JsonStringRequest all get the same url, callbacks and popOnHide, so a
 * change to one of them should be made in the others too. Any earlier request under the same tag
 * is cancelled before this one is queued.
 */
package ir.welveto.app.request.site

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSiteInfo
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.getSiteInfo(
        success: (JResponse<JResSiteInfo>) -> Unit,
        failure: (JResponse<JResSiteInfo>) -> Unit) {
    val url = ApiEndpoints.siteGetUrl
    val body: String? = null
    val params = HashMap<String, String?>()
    // popOnHide comes from the shared AlwaysTrue value and goes unchanged to both listeners and
    // the request.
    val popOnHide: (Int) -> Boolean = AlwaysTrue
    // When offline the function returns before any request is built, so neither success nor
    // failure is ever called.
    if (!NetworkStatus.networkUtils.isNetworkAvailable(this.context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    val responseType = JResSiteInfo::class.java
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
    // A 10 s timeout with one retry and a backoff multiplier of 1: Volley waits 10 s, then 20 s on
    // the retry.
    stringRequest.setRetryPolicy(DefaultRetryPolicy(10 * 1000, 1, 1f))
    stringRequest.setTag(tag)
    // Cancel pending requests with the same tag and clear the cache before enqueueing
    if (tag != null) {
        // Volley rejects a null tag in cancelAll, hence the guard; cancelling before add keeps the
        // new request out of the cancel.
        queue.cancelAll(tag)
    }
    // This empties the whole cache of the shared queue, not just the entry for this URL.
    queue.cache.clear()
    queue.add(stringRequest)
    val msg = "jdoe-request-stringRequest ----> ${url}*${params}"
    if (ApiEndpoints.isDebugLogEnabled()) {
        logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", msg)
    }
}
