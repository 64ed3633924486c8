/*
 * Posts a withdrawal with a national code, name, amount and IBAN to the transaction withdraw
 * endpoint, and hands the JResCashOut reply to success or failure. It sends the same four fields
 * as validateCashOut but targets a different URL and uses no retry. When offline, it posts the
 * no-network event and returns without calling either callback. Otherwise the callbacks and
 * popOnHide feed both listeners and the JsonStringRequest, which replaces pending requests under
 * this context's tag.
 */
package ir.welveto.app.payment.requests

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResCashOut
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

/**
 *
 *    Submit cash out
 *    nationalCode
 *    name
 *    amount
 *    iban
 *
 */
fun ApiContext.submitCashOut(nationalCode: String,
                             name: String, amount: String, iban: String,
                             success: (JResponse<JResCashOut>) -> Unit,
                             failure: (JResponse<JResCashOut>) -> Unit) {
    // All four values are sent as strings exactly as passed, for example amount "500000"; none of
    // them is parsed or checked for blank here.
    val map = hashMapOf("nationalCode" to nationalCode, "name" to name, "amount" to amount, "iban" to iban)
    val requestArgs = map
    var requestUrl = ApiEndpoints.transactionWithdrawUrl
    val popOnHide = SubmitCashOutPopOnHide


    if (!NetworkStatus.isNetworkAvailable(context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    val requestResultClazz = JResCashOut::class.java
    val showError = true
    // onError is the same function as failure, so SuccessListener and ErrorListener both hold the
    // caller's failure callback.
    val onError: (JResponse<JResCashOut>) -> Unit = failure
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

    // With no retries, a POST that times out reaches the server at most once. It waits 10000 ms.
    gsonRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    // The tag is set before cancelAll and add so that the new withdrawal survives the cancel and
    // can itself be cancelled by a later call with the same tag.
    gsonRequest.tag = this.tag
    // Cancel previous pending requests.
    tag?.let {
        queue.cancelAll(it)
    }
    // This empties every cached response in the shared queue before the withdrawal is enqueued.
    queue.cache.clear()
    queue.add(gsonRequest)
    val requestLog = "debug-request-stringRequest ----> " + requestUrl + "*" + (requestArgs ?: "")
    if (ApiEndpoints.isLoggingEnabled()) {
        logLongMessage("app-rest-api::"+ApiContext::class.java.simpleName, requestLog)
    }
}
