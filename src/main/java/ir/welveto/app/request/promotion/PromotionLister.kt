/*
 * Posts a post id, as the form field "pi", to the promotion-list endpoint and hands the parsed
 * JResPromotion response to the success or failure callback. With no network, only the no-network
 * event is posted and neither callback runs. Otherwise the same callbacks and popOnHide go to the
 * listener pair and to the request, which is then queued under the context's tag.
 */
package ir.welveto.app.request.promotion

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResPromotion
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.getPromotionList(
    postId: String,
    success: (JResponse<JResPromotion>) -> Unit,
    failure: (JResponse<JResPromotion>) -> Unit
) {
    val url = ApiEndpoints.getPromotionListUrl()
    val p = hashMapOf("pi" to postId)
    val popOnHide = AlwaysTrue

    if (!NetworkStatus.NetworkUtils.isNetworkAvailable(context)) EventBusPoster.showNoNetwork()
    else {
        val sres = SuccessListener(
            this, url, JResPromotion::class.java,
            false, success, failure, true, popOnHide
        )
        val errorl = ErrorListener(this, url, false, failure, true, popOnHide)

        val st = JsonStringRequest(
            this, null, p,
            Request.Method.POST, url, JResPromotion::class.java,
            false, success, failure, true, popOnHide,
            Request.Method.POST, url, sres, errorl
        )
        val socketTimeout = 10000
        // Each attempt gets 10000 ms, with one retry and a backoff multiplier of 1. The retry
        // therefore also waits 10 s, and an unanswered request gives up after about 20 s.
        val policy = DefaultRetryPolicy(socketTimeout, 1, 1f)
        st.retryPolicy = policy
        st.tag = tag
        // This runs after the new request is tagged but before it is queued, so only earlier
        // requests under the same tag are cancelled. A null tag cancels nothing.
        tag?.also { queue.cancelAll(it) }

        queue.cache.clear()
        queue.add(st)
        if (ApiEndpoints.isDebugMode()) logLongMessage(
            "acme-rest-api::" + ApiContext::class.java.simpleName,
            "dana-request-stringRequest ----> $url*$p"
        )
    }
}
