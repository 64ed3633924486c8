/*
 * Posts a new comment on a post as a form request with "ft"="0", "fi"=post id and "tx"=text, and
 * passes the parsed reply to success or failure through SuccessListener and ErrorListener. When
 * the device is offline it only raises the no-network event and returns, so neither callback runs.
 */
package ir.welveto.app.request

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

fun ApiContext.submitComment(
    postId: String,
    text: String,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {

    val parameters = hashMapOf(
        "ft" to 0.toString(),
        "fi" to postId,
        "tx" to text
    )

    val url = ApiEndpoints.commentCreateUrl
    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
        return
    }

    val replyListener =
        SuccessListener(this, url, Any::class.java, false, success, failure, true) { false }
    val replyErrorListener = ErrorListener(this, url, false, failure, true) { false }

    val stringRequest: Request<String> = JsonStringRequest(
        this,
        null,
        parameters,
        Request.Method.POST,
        url,
        Any::class.java,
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
    // One attempt only: a 10000 ms timeout with zero retries, so Volley never resends a timed-out
    // comment.
    stringRequest.retryPolicy =
        DefaultRetryPolicy(10000, 0, 1f)
    stringRequest.tag = tag
    val queue = queue
    // The order matters here: cancelAll drops every request still queued under this context's tag,
    // and the new request carries the same tag but is added afterwards, so it is not cancelled.
    if (tag != null) {
        queue.cancelAll(tag)
    }
    queue.cache.clear()
    queue.add(stringRequest)
    val consoleLog = "arman-request-stringRequest ----> $url*$parameters"
    if (ApiEndpoints.isDebugMode()) {
        logLongMessage("zenta-rest-api::${ApiContext::class.java.simpleName}", consoleLog)
    }
}
