/*
 * Fetches one page of reviews by POSTing a JSON body with an empty form-parameter map. It passes
 * the result, parsed as JResReviewArray, to success or failure.
 */
package ir.welveto.app.request

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResReviewArray
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import org.json.JSONObject
import java.util.HashMap

fun ApiContext.reviewList(
    filterId: String? = null, page: Int,
    success: (JResponse<JResReviewArray>) -> Unit,
    failure: (JResponse<JResReviewArray>) -> Unit
) {
    // json object to send to server
    val jSonBody = JSONObject()
    jSonBody.put("ft", 0)
    jSonBody.put("pg", page)
    // A non-empty filterId scopes the list with "fi"; otherwise "mr"=1 is sent instead, and the
    // two are never sent together. For example, filterId=null and page=2 give a body holding ft=0,
    // pg=2 and mr=1. Unlike the form requests, ft and pg go as JSON numbers.
    if (!filterId.isNullOrEmpty()) {
        jSonBody.put("fi", filterId)
    } else {
        jSonBody.put("mr", 1)
    }

    val url = ApiEndpoints.reviewListUrl
    val params = HashMap<String, String>()
    // The body is serialised once, before the connectivity check, and the same string goes into
    // both the request and the debug log.
    val requestBody = jSonBody.toString()

    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
        return
    }

    val replyListener =
        SuccessListener(this, url, JResReviewArray::class.java, false, success, failure, true) {
            false
        }
    val replyErrorListener = ErrorListener(this, url, false, failure, true) { false }

    val stringRequest: Request<String> = JsonStringRequest(
        this,
        requestBody,
        params,
        Request.Method.POST,
        url,
        JResReviewArray::class.java,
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
    // One retry with multiplier 1. The first attempt waits 10000 ms and the retry waits 20000 ms,
    // because Volley adds the current timeout times the multiplier.
    stringRequest.retryPolicy =
        DefaultRetryPolicy(10000, 1, 1f)
    stringRequest.tag = tag
    val queue = queue
    if (tag != null) {
        queue.cancelAll(tag)
    }
    queue.cache.clear()
    queue.add(stringRequest)
    val consoleLog = "arman-request-stringRequest ----> $url*$params$requestBody"
    if (ApiEndpoints.isDebugMode()) {
        logLongMessage("zenta-rest-api::${ApiContext::class.java.simpleName}", consoleLog)
    }
}
