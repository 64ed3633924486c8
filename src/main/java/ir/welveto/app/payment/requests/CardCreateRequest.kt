/*
 * Sends a POST that adds one card number to the account behind this ApiContext, and hands the
 * decoded JBankCard reply to success or failure. Connectivity is checked first; when offline, only
 * the no-network event is posted and neither callback runs. Otherwise the same callbacks, URL and
 * popOnHide are wired into a SuccessListener, an ErrorListener and the JsonStringRequest. The
 * request is then tagged, older requests with the same tag are cancelled, the queue cache is
 * cleared, and the new request is enqueued.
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
 *    adds a bank card to this logged in account
 *
 *    cardNumber:1234567890098765
 *
 */
fun ApiContext.cardCreate(cardNumber: String,
                          success: (JResponse<JBankCard>) -> Unit,
                          failure: (JResponse<JBankCard>) -> Unit) {
    // The map key is the parameter name sent with the POST, for example
    // {cardNumber=1234567890098765}.
    val map = hashMapOf("cardNumber" to cardNumber)
    val requestArgs = map
    var requestUrl = ApiEndpoints.cardCreateUrl
    val popOnHide = CardCreatePopOnHide


    if (!NetworkStatus.isNetworkAvailable(context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    val requestResultClazz = JBankCard::class.java
    val showError = true
    val onError: (JResponse<JBankCard>) -> Unit = failure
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

    // Zero retries means a single attempt with a 10000 ms timeout, after which Volley passes the
    // timeout to errorListener, so this call never sends the card POST a second time.
    gsonRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    // The tag is set and cancelAll runs before add, because enqueuing first would cancel this new
    // request along with the older ones.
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
