/*
 * Searches services with up to three optional filters sent as form parameters and passes the
 * JResServiceArray reply to success or failure. When offline it raises the no-network event and
 * returns.
 */
package ir.welveto.app.request

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResServiceArray
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import java.util.HashMap

fun ApiContext.serviceList(
    serviceType: Int? = null,
    parentId: String? = null,
    keyword: String? = null,
    success: (JResponse<JResServiceArray>) -> Unit,
    failure: (JResponse<JResServiceArray>) -> Unit
) {

    // Holds only the filters actually given, and all of them go out as form parameters.
    val params = HashMap<String, String>()

    // Empty strings count as absent for pi and kw, but serviceType is checked only for null, so 0
    // is sent as "tp"="0". With all three unset, the map is empty and the POST carries no filters.
    // For example, serviceType=3, parentId="" and keyword="tea" give {tp=3, kw=tea}.
    if (!parentId.isNullOrEmpty()) {
        params["pi"] = parentId
    }

    if (serviceType != null) {
        params["tp"] = serviceType.toString()
    }

    if (!keyword.isNullOrEmpty()) {
        params["kw"] = keyword
    }


    val url = ApiEndpoints.serviceSearchUrl
    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
        return
    }

    val replyListener =
        SuccessListener(this, url, JResServiceArray::class.java, false, success, failure, true) { false }
    val replyErrorListener = ErrorListener(this, url, false, failure, true) { false }
    val stringRequest: Request<String> = JsonStringRequest(
        this,
        null,
        params,
        Request.Method.POST,
        url,
        JResServiceArray::class.java,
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
    // Cancels requests still queued under this context's tag. The new request carries the same tag
    // but is added afterwards, so it is not cancelled.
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
