/*
 * Disables a business and names the business to switch to, sending both ids as request params with
 * no body. The offline branch only posts the no-network event. Otherwise, one request with
 * listeners built on AlwaysTrue is enqueued after tag cancellation and cache clearing.
 */
package ir.welveto.app.api.business

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResBusiness
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

//Business -> Disable
fun ApiContext.disableBusiness(
    businessId: String,
    switchToBId: String,
    success: (JResponse<JResBusiness>) -> Unit,
    failure: (JResponse<JResBusiness>) -> Unit
) {
    val url = ApiEndpoints.businessDisableUrl
    // Example: ids "b1" and "b2" give {bi=b1, switchTo=b2}. Both are non-null Strings, but blank
    // values are still sent as they are.
    val params = hashMapOf("bi" to businessId, "switchTo" to switchToBId)

    if (!NetworkStatus.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        // With a null body string, the server receives the two ids only through params.
        val stringRequest = JsonStringRequest(
            this,
            null,
            params,
            Request.Method.POST,
            url,
            JResBusiness::class.java,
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
                JResBusiness::class.java,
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
        // This allows up to two attempts of 10000 ms each, since a backoff multiplier of 1.0 keeps
        // the timeout fixed.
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
        // Logs url*params with no body, e.g. url*{bi=b1, switchTo=b2}; key order follows the
        // HashMap.
        val logMsg = "alex-request-stringRequest ----> " + url + "*" + params + ""
        if (ApiEndpoints.DEBUG_LOG) {
            logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, logMsg)
        }
    }
}
