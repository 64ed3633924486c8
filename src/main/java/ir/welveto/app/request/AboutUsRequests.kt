/*
 * Asks the server for the about-us content with an empty POST form and hands the parsed
 * JResAboutUs reply to the caller's callbacks. If the network check fails, only the no-network
 * event is posted and nothing is queued. Otherwise one request carries the same callbacks twice:
 * inside a SuccessListener for HTTP replies and inside an ErrorListener for Volley errors. The
 * request then goes on the ApiContext's queue after older requests with the same tag are
 * cancelled.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResAboutUs
import ir.welveto.app.util.logLongMessage

fun ApiContext.aboutUs(
    success: (JResponse<JResAboutUs>) -> Unit,
    failure: (JResponse<JResAboutUs>) -> Unit
) {
    val url = ApiEndpoints.aboutUsUrl

    // The map stays empty because this endpoint is sent with no form fields, but it is still
    // passed as params and printed in the debug log.
    val body = hashMapOf<String, String>()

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
            errorClass = JResAboutUs::class.java,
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
                responseClass = JResAboutUs::class.java,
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
            // Volley's DefaultRetryPolicy here means a first timeout of 10000 ms and one retry.
            // Volley adds timeout × backoff 1 to the timeout, so the retry waits 20000 ms.
            this.setRetryPolicy(
                DefaultRetryPolicy(
                    10000,
                    1,
                    1f
                )
            )
            this.setTag(this@aboutUs.tag)

            val queue = this@aboutUs.queue

            // Volley's cancelAll rejects a null tag, so an untagged ApiContext skips the cancel.
            // With a tag, any earlier request from this ApiContext still pending is dropped, and
            // only the newest one reaches the callbacks.
            if (this@aboutUs.tag != null)
                queue.cancelAll(this@aboutUs.tag)

            // Every cached response held by this queue is discarded before the new request is
            // added.
            queue.cache.clear()
            queue.add(this)
            val msg = "jdoe-request-stringRequest ----> " + url + "*" + body
            if (ApiEndpoints.isDebugBuild())
                logLongMessage("demoapp-rest-api::" + ApiContext::class.java.simpleName, msg)
        }
    }
}
