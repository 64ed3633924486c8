/*
 * Fetches one business's detail, choosing a single identifier to send as request params rather
 * than a body. The key chosen decides which lookup is asked for. The call then follows the shared
 * path: offline check, a request and listeners built on AlwaysTrue, tag cancellation, cache
 * clearing, enqueue and an optional log.
 */
package ir.welveto.app.api.business

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResBusinessDetail
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

//Business -> Detail
fun ApiContext.businessDetail(
    businessId: String?,
    businessIdCode: String?,
    getMyBusiness: Boolean?,
    success: (JResponse<JResBusinessDetail>) -> Unit,
    failure: (JResponse<JResBusinessDetail>) -> Unit
) {
    val params = HashMap<String, String>()
    // Only one key is sent, by precedence: mn when getMyBusiness is true, else bi, else idc, with
    // blank strings counting as missing. Example: false, " " and "X9" give {idc=X9}. With none
    // set, the map stays empty and the request is still sent.
    if (getMyBusiness == true) {
        params.put("mn", "true")
    } else if (!businessId.isNullOrBlank()) {
        // The contract of isNullOrBlank smart-casts businessId to String here, which put requires.
        params.put("bi", businessId)
    } else if (!businessIdCode.isNullOrBlank()) {
        params.put("idc", businessIdCode)
    }
    val url = ApiEndpoints.businessGetUrl

    if (!NetworkStatus.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        // The body string is null, so the chosen key travels only in params.
        val stringRequest = JsonStringRequest(
            this,
            null,
            params,
            Request.Method.POST,
            url,
            JResBusinessDetail::class.java,
            false,
            success,
            failure,
            true,
            AlwaysTrue,
            Request.Method.POST,
            url,
            SuccessListener(
                this,
                url,
                JResBusinessDetail::class.java,
                false,
                success,
                failure,
                true,
                AlwaysTrue
            ),
            ErrorListener(
                this,
                url,
                false,
                failure,
                true,
                AlwaysTrue
            )
        )
        stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
        stringRequest.setTag(tag)
        // remove all of the request that has this tag name from the queue
        tag?.let {
            queue.cancelAll(it)
        }
        // clear the response cache of the queue
        queue.cache.clear()
        // add the request object to the queue to be executed
        queue.add(stringRequest)
        // The log has no body part, only url*params, e.g. url*{mn=true}.
        val logMsg = "alex-request-stringRequest ----> " + url + "*" + params + ""
        if (ApiEndpoints.DEBUG_LOG) {
            logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, logMsg)
        }
    }
}
