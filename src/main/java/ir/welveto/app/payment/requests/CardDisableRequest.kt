/*
 * Sends a POST that disables one card by its cardId and passes the reply to success or failure as
 * JResponse<Any>. When there is no network, the function posts the no-network event and returns
 * without calling either callback. Otherwise the callbacks and popOnHide go into both listeners
 * and the JsonStringRequest. That request is tagged with this context's tag, replaces any pending
 * requests under that tag, and is enqueued after the queue cache is emptied.
 */
package ir.welveto.app.payment.requests

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

/**
 *
 *    Disable this card
 *
 *    cardId:1234567890098555
 *
 */
fun ApiContext.cardDisable(cardId: String,
                           success: (JResponse<Any>) -> Unit,
                           failure: (JResponse<Any>) -> Unit) {
    val map = hashMapOf("cardId" to cardId)
    val requestArgs = map
    var requestUrl = ApiEndpoints.cardDisableUrl
    val popOnHide = CardDisablePopOnHide


    if (!NetworkStatus.isNetworkAvailable(context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    // With Any as the result class, the reply data is not bound to a model type, and callers
    // receive it untyped.
    val requestResultClazz = Any::class.java
    val showError = true
    val onError: (JResponse<Any>) -> Unit = failure
    val silent = false


    val listener = SuccessListener(this, requestUrl, requestResultClazz,
            silent,
            success,
            failure,
            showError,
            popOnHide)

    val errorListener = ErrorListener(
            this,
            requestUrl, silent, onError, showError, popOnHide)


    val gsonRequest = JsonStringRequest(
            this,
            null,
            requestArgs,
            Request.Method.POST,
            requestUrl,
            requestResultClazz,
            silent,
            success,
            failure,
            showError,
            popOnHide,
            Request.Method.POST,
            requestUrl,
            listener,
            errorListener)

    // One retry with the default multiplier of 1: the first attempt waits 10000 ms and the retry
    // waits 10000 + 10000 × 1 = 20000 ms, so a timeout can take about 30 s to reach errorListener.
    gsonRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    gsonRequest.tag = this.tag
    // Cancel previous pending requests.
    tag?.let {
        queue.cancelAll(it)
    }
    // clear() empties every cached response in the shared queue, not only entries for this URL.
    queue.cache.clear()
    queue.add(gsonRequest)
    val requestLog = "debug-request-stringRequest ----> " + requestUrl + "*" + (requestArgs ?: "")
    if (ApiEndpoints.isLoggingEnabled()) {
        logLongMessage("app-rest-api::"+ApiContext::class.java.simpleName, requestLog)
    }
}
