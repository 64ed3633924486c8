/*
 * Fetches the business document list with an empty POST form and returns JResBDocument replies
 * through the callbacks. It follows the shared request steps: network check, one request wired to
 * SuccessListener and ErrorListener, retry policy, cancel by tag, cache clear, enqueue and debug
 * log. When offline, the no-network event is posted and neither callback runs.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResBDocument
import ir.welveto.app.util.logLongMessage

fun ApiContext.getBusinessDocList(
    success: (JResponse<JResBDocument>) -> Unit,
    failure: (JResponse<JResBDocument>) -> Unit
) {
    val url = ApiEndpoints.businessDocumentListUrl
    val body = hashMapOf<String, String>()
    // Both listeners receive this value. When an error dialog is shown, each calls it with the
    // response code to build the first EError argument.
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
            errorClass = JResBDocument::class.java,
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
                responseClass = JResBDocument::class.java,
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
            // One retry is allowed. The first try times out at 10000 ms and the retry at 20000 ms,
            // because Volley adds timeout × backoff 1.
            this.setRetryPolicy(
                DefaultRetryPolicy(
                    10000,
                    1,
                    1f
                )
            )
            this.setTag(this@getBusinessDocList.tag)
            val queue = this@getBusinessDocList.queue
            // The cancel is skipped for a null tag, which Volley's cancelAll does not accept.
            if (this@getBusinessDocList.tag != null)
                queue.cancelAll(this@getBusinessDocList.tag)
            // Cached responses on this ApiContext's queue are discarded before the request is
            // added.
            queue.cache.clear()
            queue.add(this)
            val msg = "jdoe-request-stringRequest ----> " + url + "*" + body
            if (ApiEndpoints.isDebugBuild())
                logLongMessage("demoapp-rest-api::" + ApiContext::class.java.simpleName, msg)
        }
    }
}
