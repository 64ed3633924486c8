/*
 * Starts the cash-out flow by posting an empty request to the transaction prepare endpoint and
 * delivering a JResPrepareCashOut reply to success or failure. A missing network connection ends
 * the call after the no-network event, and neither callback is invoked. In every other case, both
 * listeners and the JsonStringRequest share the same callbacks and popOnHide. Pending requests
 * with this context's tag are cancelled and the cache is cleared before the new request is queued.
 */
package ir.welveto.app.payment.requests

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResPrepareCashOut
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

/**
 *
 *    Prepare cash out
 *
 */
fun ApiContext.prepareCashOut(success: (JResponse<JResPrepareCashOut>) -> Unit, failure: (JResponse<JResPrepareCashOut>) -> Unit) {
    var requestUrl = ApiEndpoints.transactionPrepareUrl
    // The empty map means the POST carries no parameters, and the log prints it as {}.
    val requestArgs: MutableMap<String, String> = hashMapOf()
    val popOnHide = PrepareCashOutPopOnHide


    if (!NetworkStatus.isNetworkAvailable(context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    // The reply data is decoded into JResPrepareCashOut, which is the type both callbacks receive.
    val requestResultClazz = JResPrepareCashOut::class.java
    val showError = true
    val onError: (JResponse<JResPrepareCashOut>) -> Unit = failure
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

    // Up to two attempts are made, with timeouts of 10000 ms and then 20000 ms under the default
    // multiplier of 1.
    gsonRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    gsonRequest.tag = this.tag
    // Cancel previous pending requests.
    tag?.let {
        queue.cancelAll(it)
    }
    // Clearing the cache before add drops all cached responses held by the queue, not just the one
    // for this URL.
    queue.cache.clear()
    queue.add(gsonRequest)
    val requestLog = "debug-request-stringRequest ----> " + requestUrl + "*" + (requestArgs ?: "")
    if (ApiEndpoints.isLoggingEnabled()) {
        logLongMessage("app-rest-api::"+ApiContext::class.java.simpleName, requestLog)
    }
}
