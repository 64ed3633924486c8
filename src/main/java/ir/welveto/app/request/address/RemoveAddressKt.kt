/*
 * Removes one address by id, sent as a form parameter. Offline, it posts a no-network event and
 * sends nothing. Online, it builds listeners typed to Any and a POST JsonStringRequest with a null
 * body. The request gets a single-attempt retry policy and replaces any queued request under the
 * host's tag after the cache is cleared. Debug builds log the URL and parameters.
 */
package ir.welveto.app.request.address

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

fun ApiContext.removeAddress(
    addressId:String,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
){
    // With a null body, getBody takes the params branch and encodes this map through
    // host.buildQueryString.
    val params = hashMapOf<String, String?>(
        "addressId" to addressId
    )
    val url = ApiEndpoints.addressRemoveUrl

    // The mapper answers false for every code.
    val codeMapper : (Int) -> Boolean = {
        false
    }

    if (!NetworkStatus.NetworkUtils.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {
        val successListener = SuccessListener(this, url, Any::class.java, false, success, failure,
            true, codeMapper)

        val errorListener = ErrorListener(this, url, false, failure, true, codeMapper)

        // No JSON body is set, so the content type falls back to the form default.
        val stringRequest = JsonStringRequest(
            this,
            null,
            params,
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
            successListener,
            errorListener
        )

        // Zero retries: one 10000 ms attempt.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)

        stringRequest.tag = tag
        // Cancelling by tag first means only this newest request under the host's tag stays
        // queued.
        if (tag != null) queue.cancelAll(tag)

        queue.cache.clear()
        queue.add(stringRequest)

        // The log prints the map, for example {addressId=...}, after the URL.
        var message = "robin-request-stringRequest ----> $url*$params"


        if (ApiEndpoints.isDebug) {
            logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", message)
        }
    }
}
