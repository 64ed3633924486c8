/*
 * Sends a keyword to the search-keywords endpoint as a form POST and passes the JResSearchKeyword
 * reply to success or failure. When offline it only raises the no-network event.
 */
package ir.welveto.app.request

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSearchKeyword
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

/**
 * The keyword is not checked, so an empty string is still sent as "kw"="".
 */
fun ApiContext.searchKeywords(
    keyword: String,
    success: (JResponse<JResSearchKeyword>) -> Unit,
    failure: (JResponse<JResSearchKeyword>) -> Unit
) {
    // The keyword travels as the "kw" form parameter. The request body is null.
    val params = hashMapOf("kw" to keyword)

    val url = ApiEndpoints.searchKeywordsUrl
    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    val replyListener =
        SuccessListener(this, url, JResSearchKeyword::class.java, false, success, failure, true) {
            false
        }
    val replyErrorListener = ErrorListener(this, url, false, failure, true) { false }
    val stringRequest: Request<String> = JsonStringRequest(
        this,
        null,
        params,
        Request.Method.POST,
        url,
        JResSearchKeyword::class.java,
        false,
        success,
        failure,
        true,
        { false },
        Request.Method.POST,
        url,
        replyListener,
        replyErrorListener
    )
    // A 10000 ms timeout with one retry, and Volley raises the timeout to 20000 ms for that retry.
    stringRequest.retryPolicy =
        DefaultRetryPolicy(10000, 1, 1f)
    stringRequest.tag = tag
    val queue = queue
    // Cancels any request still queued under this context's tag before the new one is added, so a
    // newer search from the same context replaces an older one that is still in flight.
    if (tag != null) {
        queue.cancelAll(tag)
    }
    queue.cache.clear()
    queue.add(stringRequest)
    val consoleLog = "arman-request-stringRequest ----> $url*$params"
    if (ApiEndpoints.isDebugMode()) {
        logLongMessage("zenta-rest-api::${ApiContext::class.java.simpleName}", consoleLog)
    }
}
