/*
 * Posts the national code, name, amount and IBAN to the transaction validation endpoint and
 * delivers a JResAlertDialog reply to success or failure. It sends the same four fields as
 * submitCashOut but targets a different URL and allows one retry. A missing network ends the call
 * after the no-network event, with no callback. Otherwise both listeners and the JsonStringRequest
 * share the callbacks and popOnHide, and the request replaces any pending ones under this
 * context's tag after the queue cache is cleared.
 */
package ir.welveto.app.payment.requests

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResAlertDialog
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

/**
 *
 *    validate cash out
 *    nationalCode
 *    name
 *    amount
 *    iban
 *
 */
fun ApiContext.validateCashOut(nationalCode: String,
                               name: String, amount: String, iban: String,
                               success: (JResponse<JResAlertDialog>) -> Unit,
                               failure: (JResponse<JResAlertDialog>) -> Unit) {
    // Values go out unchanged as strings, for example {nationalCode=..., name=..., amount=500000,
    // iban=...}; none of them is checked for blank here.
    val map = hashMapOf("nationalCode" to nationalCode, "name" to name, "amount" to amount, "iban" to iban)
    val requestArgs = map
    var requestUrl = ApiEndpoints.transactionValidationUrl
    val popOnHide = ValidateCashOutPopOnHide


    if (!NetworkStatus.isNetworkAvailable(context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    // The reply data is decoded as JResAlertDialog, which is the type passed to both callbacks.
    val requestResultClazz = JResAlertDialog::class.java
    val showError = true
    val onError: (JResponse<JResAlertDialog>) -> Unit = failure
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

    // Unlike submitCashOut's zero retries, this allows a second attempt, with timeouts of 10000 ms
    // and then 20000 ms, so the validation POST can reach the server twice.
    gsonRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    // The tag is assigned before cancelAll and add, so older requests are dropped while this one
    // stays in the queue.
    gsonRequest.tag = this.tag
    // Cancel previous pending requests.
    tag?.let {
        queue.cancelAll(it)
    }
    queue.cache.clear()
    queue.add(gsonRequest)
    val requestLog = "debug-request-stringRequest ----> " + requestUrl + "*" + (requestArgs ?: "")
    if (ApiEndpoints.isLoggingEnabled()) {
        logLongMessage("app-rest-api::"+ApiContext::class.java.simpleName, requestLog)
    }
}
