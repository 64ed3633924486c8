/*
 * Fetches one page of the account's transactions by POSTing a page number and optional filters,
 * then decodes the reply as JResUserTransaction for success or failure. The parameter map is built
 * before the connectivity check. When offline, the function posts the no-network event and neither
 * callback runs. Otherwise both listeners and the JsonStringRequest receive the same callbacks.
 * Unlike the card and cash-out calls, popOnHide here is AlwaysTrue. Each call cancels pending
 * requests under this context's tag, so rapid paging leaves only the latest page request queued.
 */
package ir.welveto.app.payment.requests

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResUserTransaction
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

/**
 *
 *    this list contains all transactions associated with this logged in account
 *
 *    pg is always sent; dateType, businessId and serviceType
 *    are only sent when they are not blank
 *
 */
fun ApiContext.getTransactionList(page: Int, dateType: String?,
                                  businessId: String?,
                                  serviceType: String?,
                                  success: (JResponse<JResUserTransaction>) -> Unit,
                                  failure: (JResponse<JResUserTransaction>) -> Unit) {
    var requestUrl = ApiEndpoints.transactionListUrl
    // The page number is turned into text under the key pg, and each filter is added only if it is
    // non-null and non-blank. For example, page 2, dateType " ", businessId "17" and serviceType
    // null give {pg=2, businessId=17}.
    val requestArgs = hashMapOf("pg" to "$page").apply {
        dateType?.takeIf { it.isNotBlank() }?.let {
            put("dateType",it)
        }
        businessId?.takeIf { it.isNotBlank() }?.let {
            put("businessId",it)
        }
        serviceType?.takeIf { it.isNotBlank() }?.let {
            put("serviceType",it)
        }
    }
    // AlwaysTrue is passed to both listeners and the request in the same slot where the other
    // calls pass their own popOnHide object.
    val popOnHide = AlwaysTrue


    if (!NetworkStatus.isNetworkAvailable(context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    val requestResultClazz = JResUserTransaction::class.java
    val showError = true
    val onError: (JResponse<JResUserTransaction>) -> Unit = failure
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

    // One retry: 10000 ms for the first attempt, then 20000 ms for the second under the default
    // multiplier of 1.
    gsonRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    // Cancelling by this tag also cancels pending requests from other calls on the same
    // ApiContext, not only earlier transaction pages.
    gsonRequest.tag = this.tag
    // Cancel previous pending requests.
    tag?.let {
        queue.cancelAll(it)
    }
    queue.cache.clear()
    queue.add(gsonRequest)
    // With the filters above, the log line reads as the URL, an asterisk, then {pg=2,
    // businessId=17}.
    val requestLog = "debug-request-stringRequest ----> " + requestUrl + "*" + (requestArgs ?: "")
    if (ApiEndpoints.isLoggingEnabled()) {
        logLongMessage("app-rest-api::"+ApiContext::class.java.simpleName, requestLog)
    }
}
