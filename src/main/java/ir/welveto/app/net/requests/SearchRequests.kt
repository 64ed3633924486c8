/*
 * Sends a paged post search with all values as string params and no JSON body, to the same url as
 * postSearchFeed. Optional keys are added only when their inputs are present. The request is
 * queued with the tag, cache and retry handling shared by the other request functions. When
 * offline, only a no-network event is posted.
 */
package ir.welveto.app.net.requests

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResPostArray
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

/**
 * This is the shared type for the success and failure callbacks, and both receive the
 * JResPostArray response wrapper.
 */
typealias SearchResult = (JResponse<JResPostArray>) -> Unit

fun ApiContext.postSearch(
    businessId: String? = null,
    hashtag: String? = null,
    page: Int,
    state: String? = null,
    businessIdc: String = "",
    limit: Int? = null,
    success: SearchResult,
    failure: SearchResult
) {
    // Every value is a string because the map is HashMap<String, String>, so page=3 gives tp=1 and
    // pg=3 before the optional keys are added.
    val body = hashMapOf("tp" to "1", "pg" to page.toString())
    // bi takes precedence over bidc: bidc is sent only when businessId is null or empty, so the
    // two never appear together.
    if (!businessId.isNullOrEmpty())
        body["bi"] = businessId
    else if (businessIdc.isNotEmpty())
        body["bidc"] = businessIdc
    if (!hashtag.isNullOrEmpty())
        body["ht"] = hashtag
    // hashtag is checked with isNullOrEmpty but state with isNullOrBlank, so a whitespace-only
    // hashtag is sent while a whitespace-only state is not.
    if (!state.isNullOrBlank())
        body["st"] = state
    if (limit != null)
        body["lm"] = limit.toString()
    val url = ApiEndpoints.postSearchUrl
    val popOnHide: (Int) -> Boolean = { false }

    when (NetworkStatus.isConnected(context)) {
        true -> {
            val successListener = SuccessListener(
                this, url, JResPostArray::class.java, false, success, failure, true, popOnHide
            )
            val errorListener = ErrorListener(this, url, false, failure, true, popOnHide)
            // body is the params argument and the string body is null. For example,
            // businessIdc="77", limit=10 and page=3 send the keys tp, pg, bidc and lm.
            val request: Request<String> = JsonStringRequest(
                this, null, body, Request.Method.POST, url,
                JResPostArray::class.java, false,
                success, failure, true, popOnHide,
                Request.Method.POST, url, successListener, errorListener
            )
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            request.setTag(tag)
            // drop pending requests with this tag and any cached responses before queueing
            val requestQueue = queue
            if (tag != null)
                requestQueue.cancelAll(tag)
            requestQueue.cache.clear()
            requestQueue.add(request)
            val message = "dev-request-stringRequest ----> " + url + "*" + body + ""
            if (ApiEndpoints.isLogEnabled())
                logLongMessage("app-rest-api::" + ApiContext::class.java.simpleName, message)
        }
        else ->
            EventBusPoster.showNoNetwork()
    }
}
