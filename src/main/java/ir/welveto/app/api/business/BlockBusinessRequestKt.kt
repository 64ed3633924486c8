/*
 * Posts a JSON body that blocks or unblocks a business by id. Offline, it only raises the
 * no-network event. Online, it wraps the body in a JsonStringRequest whose success and error
 * listeners share its url, callbacks, flags and hide predicate. It then replaces any tagged
 * requests in the queue and enqueues the new one.
 */
package ir.welveto.app.api.business

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import org.json.JSONObject

//Business -> Block
fun ApiContext.blockBusiness(
    businessId: String,
    block: Boolean,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    // Create a JSON body object
    val body = JSONObject()
    // Example: businessId "b1" with block false gives "bi":"b1" and "bl":false in the body, while
    // params stay an empty map.
    body.put("bi", businessId)
    body.put("bl", block)
    val url = ApiEndpoints.businessBlockUrl
    val params = HashMap<String, String>()
    val bodyString = body.toString()

    // When this check fails, nothing is sent and neither callback runs.
    if (!NetworkStatus.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        // The listeners repeat the request's url, response type, flags and BlockBusinessPopOnHide,
        // so a change to one must be mirrored in all three.
        val stringRequest = JsonStringRequest(
            this,
            bodyString,
            params,
            Request.Method.POST,
            url,
            Any::class.java,
            false,
            success,
            failure,
            true,
            BlockBusinessPopOnHide,
            Request.Method.POST,
            url,
            SuccessListener(
                this,
                url,
                Any::class.java,
                false,
                success,
                failure,
                true,
                BlockBusinessPopOnHide
            ),
            ErrorListener(
                this,
                url,
                false,
                failure,
                true,
                BlockBusinessPopOnHide
            )
        )
        // One retry with no backoff growth means each of the two attempts gets 10000 ms.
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
        val logMsg =
            "alex-request-stringRequest ----> " + url + "*" + params + (bodyString ?: "")
        if (ApiEndpoints.DEBUG_LOG) {
            logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, logMsg)
        }
    }
}
