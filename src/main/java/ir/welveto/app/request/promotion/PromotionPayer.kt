/*
 * Pays for promotions on a post. The chosen type ids and the post id are serialized with Gson into
 * a BPromotion JSON body and POSTed with an empty parameter map, and the response is read as plain
 * Any. The network check, tag handling and queueing run in the same order as the other request
 * builders. The private PromotionPopOnHide object is the predicate passed to both listeners and to
 * the request.
 */
package ir.welveto.app.request.promotion

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.Gson
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BPromotion
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.payPromotion(
    postId: String,
    typeList: List<Int>,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    val url = ApiEndpoints.getPromotionPayUrl()
    val p = HashMap<String, String>()
    // An empty typeList still produces a body, with an empty JSON array in place of the list.
    val body = Gson().toJson(BPromotion(typeList, postId))
    val popOnHide = PromotionPopOnHide

    if (!NetworkStatus.NetworkUtils.isNetworkAvailable(context)) EventBusPoster.showNoNetwork()
    else {
        val sres = SuccessListener(
            this, url, Any::class.java,
            false, success, failure, true, popOnHide
        )
        val errorl = ErrorListener(this, url, false, failure, true, popOnHide)

        val st = JsonStringRequest(
            this, body, p,
            Request.Method.POST, url, Any::class.java,
            false, success, failure, true, popOnHide,
            Request.Method.POST, url, sres, errorl
        )
        val socketTimeout = 10000
        val policy = DefaultRetryPolicy(socketTimeout, 1, 1f)
        st.retryPolicy = policy
        st.tag = tag
        tag?.also { queue.cancelAll(it) }

        queue.cache.clear()
        queue.add(st)
        // Because p is always empty here, the logged line reads as the url, then "*{}", then the
        // JSON body.
        if (ApiEndpoints.isDebugMode()) logLongMessage(
            "acme-rest-api::" + ApiContext::class.java.simpleName,
            "dana-request-stringRequest ----> $url*$p$body"
        )
    }
}

/**
 * Returns false for every response code, so the error dialog never closes the screen.
 */
private object PromotionPopOnHide : (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean = false
}
