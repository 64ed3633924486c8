package ir.welveto.app.api.business

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResBusinessNumber
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import org.json.JSONObject

//Business -> Number
fun ApiContext.businessNumber(
    businessId: String,
    postId: String?,
    success: (JResponse<JResBusinessNumber>) -> Unit,
    failure: (JResponse<JResBusinessNumber>) -> Unit
) {
    // Create a JSON body object
    val body = JSONObject()
    body.put("bi", businessId)
    // "pi" is omitted entirely when postId is null or blank, rather than sent empty.
    if (!postId.isNullOrBlank()) {
        body.put("pi", postId)
    }
    val url = ApiEndpoints.businessNumberUrl
    // Stays empty; both ids travel in bodyString.
    val params = HashMap<String, String>()
    val bodyString = body.toString()

    // Offline, only the no-network event is posted; success and failure never run.
    if (!NetworkStatus.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        val stringRequest = JsonStringRequest(
            this,
            bodyString,
            params,
            Request.Method.POST,
            url,
            JResBusinessNumber::class.java,
            false,
            success,
            failure,
            true,
            BusinessNumberPopOnHide,
            Request.Method.POST,
            url,
            SuccessListener(
                this,
                url,
                JResBusinessNumber::class.java,
                false,
                success,
                failure,
                true,
                BusinessNumberPopOnHide
            ),
            ErrorListener(
                this,
                url,
                false,
                failure,
                true,
                BusinessNumberPopOnHide
            )
        )
        // 10 s timeout with one retry at the same 10 s: two attempts, about 20 s before failure.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
        stringRequest.setTag(tag)
        // remove all of the request that has this tag name from the queue
        tag?.let {
            // Runs before add, so earlier requests with this tag are dropped, never this one; a
            // null tag cancels nothing.
            queue.cancelAll(it)
        }
        // clear the response cache of the queue
        queue.cache.clear()
        // add the request object to the queue to be executed
        queue.add(stringRequest)
        // The message is always built but logged only with DEBUG_LOG.
        val logMsg =
            "alex-request-stringRequest ----> " + url + "*" + params + (bodyString ?: "")
        if (ApiEndpoints.DEBUG_LOG) {
            logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, logMsg)
        }
    }
}
