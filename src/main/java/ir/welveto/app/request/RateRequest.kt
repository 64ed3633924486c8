/*
 * Submits a rating for a business as a form POST and passes the reply, parsed as JRate, to success
 * or failure. When offline it raises the no-network event and returns without calling either
 * callback.
 */
package ir.welveto.app.request

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JRate
import ir.welveto.app.models.JResponse
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

fun ApiContext.submitReview(
    businessId: String,
    rating: Int,
    text: String,
    success: (JResponse<JRate>) -> Unit,
    failure: (JResponse<JRate>) -> Unit
) {
    val query = hashMapOf(
        "ft" to 0.toString(),
        "fi" to businessId,
        "rt" to rating.toString()
    )
    // Review text is optional. An empty string leaves "tx" out, so a rating of 4 with no text
    // sends only ft, fi and rt="4".
    if (text.isNotEmpty()) {
        query["tx"] = text
    }
    val url = ApiEndpoints.reviewCreateUrl
    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
        return
    }

    val replyListener =
        SuccessListener(this, url, JRate::class.java, false, success, failure, true) { false }
    val replyErrorListener = ErrorListener(this, url, false, failure, true) { false }

    val stringRequest: Request<String> = JsonStringRequest(
        this,
        null,
        query,
        Request.Method.POST,
        url,
        JRate::class.java,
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
    // A 10000 ms timeout with zero retries, so Volley posts the review at most once.
    stringRequest.retryPolicy =
        DefaultRetryPolicy(10000, 0, 1f)
    stringRequest.tag = tag
    val queue = queue
    if (tag != null) {
        queue.cancelAll(tag)
    }
    // Empties the queue's entire response cache, not only the entries for this URL, before the
    // request is added.
    queue.cache.clear()
    queue.add(stringRequest)
    val consoleLog = "arman-request-stringRequest ----> $url*$query"
    if (ApiEndpoints.isDebugMode()) {
        logLongMessage("zenta-rest-api::${ApiContext::class.java.simpleName}", consoleLog)
    }
}
