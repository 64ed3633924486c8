/*
 * Tells the server that news has been seen, optionally sending a creation date, and passes the
 * untyped response to success or failure. The request follows the same path as the other string
 * requests: a connectivity check, listeners and a JsonStringRequest, a 10000 ms retry policy,
 * cancelling pending requests under the same tag, clearing the cache, then enqueueing. Offline,
 * only the no-network event is posted.
 */
package ir.welveto.app.request.news

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import java.util.Date

fun ApiContext.newsSeen(
    creationAfter: Date?,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    // A null date yields an empty map, so the POST carries no fields. Otherwise the date formatted
    // by DateHelper.formatMongoIsoDate goes under "ca".
    val requestMap = creationAfter?.let {
        HashMap<String, String?>().apply {
            put("ca", DateHelper.formatMongoIsoDate(creationAfter))
        }
    } ?: HashMap()
    val url = ApiEndpoints.newsSeenUrl
    // This predicate returns false for every code and is shared by both listeners and the request.
    val codeMapper: (Int) -> Boolean = { false }
    if (NetworkStatus.networkUtils.isOnline(context)) {
        val jResponseListener =
            SuccessListener(
                this,
                url,
                Any::class.java,
                false,
                success,
                failure,
                true,
                codeMapper
            )
        val jsonErrorListener =
            ErrorListener(this, url, false, failure, true, codeMapper)
        val stringRequest =
            JsonStringRequest(
                this,
                null,
                requestMap,
                Request.Method.POST,
                url,
                Any::class.java,
                false,
                success,
                failure,
                true,
                codeMapper,
                Request.Method.POST,
                url,
                jResponseListener,
                jsonErrorListener
            )
        stringRequest.retryPolicy =
            DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        stringRequest.tag = tag
        // With a null tag nothing is cancelled, but the cache is still cleared and the request
        // still queued.
        if (tag != null)
            queue.cancelAll(tag)
        queue.cache.clear()
        queue.add(stringRequest)
        if (ApiEndpoints.isDebug)
            logLongMessage(
                "exampleapp-rest-api::" + ApiContext::class.java.simpleName,
                "sample-request-stringRequest ----> $url*$requestMap"
            )
    } else
        EventBusPoster.showNoNetwork()
}
