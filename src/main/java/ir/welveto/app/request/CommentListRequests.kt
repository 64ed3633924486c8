/*
 * Requests one page of comments for a post with a three-field POST form and hands JResCommentArray
 * replies to the callbacks. The rest follows the shared request steps. When offline, only the
 * no-network event is posted. Otherwise a request is wired to SuccessListener and ErrorListener,
 * allowed one retry and queued after earlier requests with this tag are cancelled and the cache is
 * cleared.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResCommentArray
import ir.welveto.app.util.logLongMessage

fun ApiContext.commentList(
    postId: String,
    page: Int,
    success: (JResponse<JResCommentArray>) -> Unit,
    failure: (JResponse<JResCommentArray>) -> Unit
) {
    // All three fields are always sent. ft is fixed at "0", and page is sent as text, so page 3
    // gives pg="3".
    val body = hashMapOf(
        "ft" to 0.toString(),
        "fi" to postId,
        "pg" to page.toString()
    )
    val url = ApiEndpoints.commentListUrl
    val codeMapper = AlwaysTrue
    if (!NetworkStatus.networkUtils.isNetworkAvailable(this.context))
        EventBusPoster.showNoNetwork()
    else {
        JsonStringRequest(
            requester = this,
            headers = null,
            params = body,
            method = Request.Method.POST,
            url = url,
            errorClass = JResCommentArray::class.java,
            silent = false,
            successCallback = success,
            failureCallback = failure,
            showError = true,
            codeMapper = codeMapper,
            requesterMethod = Request.Method.POST,
            requesterUrl = url,
            listener = SuccessListener(
                requester = this,
                url = url,
                responseClass = JResCommentArray::class.java,
                silent = false,
                successCallback = success,
                failureCallback = failure,
                showError = true,
                codeMapper = codeMapper
            ),
            errorListener = ErrorListener(
                requester = this,
                url = url,
                silent = false,
                failureCallback = failure,
                showError = true,
                codeMapper = codeMapper
            )
        ).apply {
            // The first attempt times out at 10000 ms, and the single retry at 20000 ms.
            this.setRetryPolicy(
                DefaultRetryPolicy(
                    10000,
                    1,
                    1f
                )
            )
            this.setTag(this@commentList.tag)
            val queue = this@commentList.queue
            // The cancel is skipped when tag is null, since Volley's cancelAll does not accept a
            // null tag. On a tagged context, a second commentList call cancels the first page
            // request if it is still pending.
            if (this@commentList.tag != null)
                queue.cancelAll(this@commentList.tag)
            queue.cache.clear()
            queue.add(this)
            val msg = "jdoe-request-stringRequest ----> " + url + "*" + body + ""
            if (ApiEndpoints.isDebugBuild())
                logLongMessage("demoapp-rest-api::" + ApiContext::class.java.simpleName, msg)
        }
    }
}
