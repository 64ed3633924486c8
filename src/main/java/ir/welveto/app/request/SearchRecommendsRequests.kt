/*
 * Loads the search recommendations with an empty POST form and passes JResSearchRecommend replies
 * to the callbacks. It uses the same request steps as the other request files. As in the business
 * search, its codeMapper returns false for every code, so any error dialog it causes carries false
 * as EError's first argument.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSearchRecommend
import ir.welveto.app.util.logLongMessage

fun ApiContext.businessSearchRecommends(
    success: (JResponse<JResSearchRecommend>) -> Unit,
    failure: (JResponse<JResSearchRecommend>) -> Unit
) {
    val url = ApiEndpoints.searchRecommendsUrl
    val body = hashMapOf<String, String>()
    val codeMapper = { _: Int -> false }
    // When offline, only the no-network event is posted, and neither callback is ever called for
    // this call.
    if (!NetworkStatus.networkUtils.isNetworkAvailable(this.context))
        EventBusPoster.showNoNetwork()
    else {
        JsonStringRequest(
            requester = this,
            headers = null,
            params = body,
            method = Request.Method.POST,
            url = url,
            errorClass = JResSearchRecommend::class.java,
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
                responseClass = JResSearchRecommend::class.java,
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
            // The first attempt gets 10000 ms, and the one retry 20000 ms, because Volley adds
            // timeout × backoff 1.
            this.setRetryPolicy(
                DefaultRetryPolicy(
                    10000,
                    1,
                    1f
                )
            )
            this.setTag(this@businessSearchRecommends.tag)
            val queue = this@businessSearchRecommends.queue
            // The null check is needed because Volley's cancelAll throws on a null tag. With a
            // tag, an older pending request from this ApiContext is cancelled first.
            if (this@businessSearchRecommends.tag != null)
                queue.cancelAll(this@businessSearchRecommends.tag)
            // The queue's cache is emptied before every enqueue.
            queue.cache.clear()
            queue.add(this)
            val msg = "jdoe-request-stringRequest ----> " + url + "*" + body
            if (ApiEndpoints.isDebugBuild())
                logLongMessage("demoapp-rest-api::" + ApiContext::class.java.simpleName, msg)
        }
    }
}
