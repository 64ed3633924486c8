/*
 * Sends a POST that asks the server to switch the session to another business, and hands the
 * parsed JResBusiness response to success or failure. The form holds only the business id. The
 * same url, response class and callbacks go to both listeners and to the JsonStringRequest. Before
 * the request is queued, any pending request under this context's tag is cancelled and the queue
 * cache is emptied. When offline, nothing is sent and only the no-network event is posted.
 */
package ir.welveto.app.api.business

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResBusiness
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.switchBusiness(
    SelectedBusinessId: String,
    success: (JResponse<JResBusiness>) -> Unit,
    failure: (JResponse<JResBusiness>) -> Unit
) {
    val request = HashMap<String, String>().apply {
        // The id is sent under "bi" exactly as given, so a blank id is still posted.
        put("bi", SelectedBusinessId)
    }
    val url = ApiEndpoints.sessionSwitchBusinessUrl
    // This predicate returns false for every code, and the same instance is passed to both
    // listeners and the request.
    val codeMapper: (Int) -> Boolean = { false }
    if (NetworkStatus.networkUtils.isOnline(context)) {
        val jResponseListener =
            SuccessListener(
                this,
                url,
                JResBusiness::class.java,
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
                request,
                Request.Method.POST,
                url,
                JResBusiness::class.java,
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
        // The first try times out at 10000 ms. Volley's default of one retry with backoff 1 gives
        // the retry 10000 + 10000 × 1 = 20000 ms.
        stringRequest.retryPolicy =
            DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        stringRequest.tag = tag
        // The new request carries the same tag but is added only after the cancel, so it survives.
        if (tag != null)
            queue.cancelAll(tag)
        queue.cache.clear()
        queue.add(stringRequest)
        if (ApiEndpoints.isDebug) logLongMessage(
            "exampleapp-rest-api::" + ApiContext::class.java.simpleName,
            "sample-request-stringRequest ----> $url*$request"
        )
    } else {
        EventBusPoster.showNoNetwork()
    }
}
