/*
 * Asks the server for the user's saved addresses, parsed as an array of JAddress. When offline, it
 * only posts a no-network event. Otherwise it builds the success and error listeners, wraps them
 * in a POST JsonStringRequest with no body and an empty parameter map, and sets a retry policy. It
 * then cancels earlier requests carrying the host's tag, clears the queue cache, enqueues the
 * request and logs it in debug builds.
 */
package ir.welveto.app.request.address

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.user.JAddress
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.addressList(
    success: (JResponse<Array<JAddress>>) -> Unit,
    failure: (JResponse<Array<JAddress>>) -> Unit
){
    val url = ApiEndpoints.addressListUrl
    val params = HashMap<String,String?>()

    // This is the only address call shown whose mapper answers true for every code; the others
    // answer false.
    val codeMapper : (Int) -> Boolean = AlwaysTrue

    if (!NetworkStatus.NetworkUtils.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {
        val successListener = SuccessListener(this, url, Array<JAddress>::class.java, false, success, failure,
            true, codeMapper)

        val errorListener = ErrorListener(this, url, false, failure, true, codeMapper)

        // With a null body and empty params, getBody encodes an empty map and the form content
        // type is used.
        val stringRequest = JsonStringRequest(
            this,
            null,
            params,
            Request.Method.POST,
            url,
            Array<JAddress>::class.java,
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

        // One retry with multiplier 1.0: the first attempt waits 10000 ms, and Volley doubles it
        // to 20000 ms for the retry.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)

        stringRequest.tag = tag
        // Cancelling by tag first leaves only this newest request alive for the host; a null tag
        // skips the cancel.
        if (tag != null) queue.cancelAll(tag)

        // This empties the whole queue cache, so no cached reply is served for this or any other
        // request.
        queue.cache.clear()
        queue.add(stringRequest)

        var message = "robin-request-stringRequest ----> $url*$params"


        if (ApiEndpoints.isDebug) {
            logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", message)
        }
    }
}
