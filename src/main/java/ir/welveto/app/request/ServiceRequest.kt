/*
 * Loads one service by id with a form POST and passes the reply, parsed as JResGetService, to
 * success or failure. When offline it raises the no-network event and calls neither callback.
 */
package ir.welveto.app.request

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResGetService
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import java.util.HashMap

fun ApiContext.getService(
    serviceIdc: String,
    success: (JResponse<JResGetService>) -> Unit,
    failure: (JResponse<JResGetService>) -> Unit
) {
    // The service id is sent as the "idc" form parameter, with a null body.
    val params = HashMap<String, String>()
    // The id is not checked, so an empty serviceIdc is still sent.
    params["idc"] = serviceIdc

    val url = ApiEndpoints.serviceGetUrl
    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
        return
    }

    val replyListener =
        SuccessListener(this, url, JResGetService::class.java, false, success, failure, true) { false }
    val replyErrorListener = ErrorListener(this, url, false, failure, true) { false }

    val stringRequest: Request<String> = JsonStringRequest(
        this,
        null,
        params,
        Request.Method.POST,
        url,
        JResGetService::class.java,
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
    // A 10000 ms timeout and one retry. Because the multiplier is 1, Volley doubles the timeout to
    // 20000 ms for the retry.
    stringRequest.retryPolicy =
        DefaultRetryPolicy(10000, 1, 1f)
    stringRequest.tag = tag
    val queue = queue
    if (tag != null) {
        queue.cancelAll(tag)
    }
    // Clears the queue's whole response cache, so no earlier cached reply for this URL or any
    // other is left to serve.
    queue.cache.clear()
    queue.add(stringRequest)
    val consoleLog = "arman-request-stringRequest ----> $url*$params"
    if (ApiEndpoints.isDebugMode()) {
        logLongMessage("zenta-rest-api::${ApiContext::class.java.simpleName}", consoleLog)
    }
}
