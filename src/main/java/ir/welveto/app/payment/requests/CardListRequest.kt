/*
 * Requests the bank cards of the current account with an empty-bodied POST and decodes the reply
 * data as an array of JBankCard. Offline, it posts only the no-network event and returns, so
 * success and failure are both skipped. Online, it builds a SuccessListener and an ErrorListener
 * from the same callbacks and popOnHide, passes them to a JsonStringRequest, and cancels older
 * requests under this context's tag before adding the new one.
 */
package ir.welveto.app.payment.requests

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.payment.JBankCard
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

/**
 *
 *    this list contains all bank cards associated with this logged in account
 *
 */
fun ApiContext.cardList(success: (JResponse<Array<JBankCard>>) -> Unit, failure: (JResponse<Array<JBankCard>>) -> Unit) {
    var requestUrl = ApiEndpoints.cardListUrl
    // No parameters are sent, so the debug log line ends in {} after the URL and the asterisk.
    val requestArgs: MutableMap<String, String> = hashMapOf()
    val popOnHide = CardListPopOnHide


    if (!NetworkStatus.isNetworkAvailable(context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    // The array class tells the request to decode the reply data as Array<JBankCard>, which is the
    // element type success receives.
    val requestResultClazz = Array<JBankCard>::class.java
    val showError = true
    val onError: (JResponse<Array<JBankCard>>) -> Unit = failure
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

    gsonRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    // Cancelling by tag before add affects every pending request that shares this context's tag,
    // including requests started by other calls, while this list request itself stays queued.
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
