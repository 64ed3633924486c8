/*
 * Requests one page of news, sending page number and page size, and passes the parsed JResNewsList
 * to success or failure. The listeners and JsonStringRequest are built only when the device is
 * online. Any pending request under the same tag is then cancelled and the queue cache emptied
 * before the new request is added, so a newer call supersedes one still waiting under that tag.
 * Offline, the no-network event is posted instead.
 */
package ir.welveto.app.request.news

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResNewsList
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.newsList(
    pageNo: Int,
    limit: Int,
    success: (JResponse<JResNewsList>) -> Unit,
    failure: (JResponse<JResNewsList>) -> Unit
) {
    val requestMap = HashMap<String, String>().apply {
        // Both values are sent as decimal strings with no range check. For example, page 2 with
        // limit 20 sends pg="2" and lm="20".
        put("pg", pageNo.toString())
        put("lm", limit.toString())
    }
    val url = ApiEndpoints.newsListUrl
    val codeMapper: (Int) -> Boolean = { false }
    if (NetworkStatus.networkUtils.isOnline(context)) {
        val jResponseListener =
            SuccessListener(
                this,
                url,
                JResNewsList::class.java,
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
                JResNewsList::class.java,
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
        // A 10000 ms first try plus one retry at 20000 ms, from Volley's default retry count and
        // backoff of 1.
        stringRequest.retryPolicy =
            DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        stringRequest.tag = tag
        if (tag != null)
            queue.cancelAll(tag)
        queue.cache.clear()
        queue.add(stringRequest)
        // Debug builds log the url and the form map joined by "*".
        if (ApiEndpoints.isDebug)
            logLongMessage(
                "exampleapp-rest-api::" + ApiContext::class.java.simpleName,
                "sample-request-stringRequest ----> $url*$requestMap"
            )
    } else
        EventBusPoster.showNoNetwork()
}
