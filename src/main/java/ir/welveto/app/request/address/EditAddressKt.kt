/*
 * Edits an address, sending the BAddress fields as a JSON body to the edit endpoint. The flow
 * matches address creation. Without a connection it posts a no-network event and stops. With one,
 * it builds Any-typed listeners, a POST JsonStringRequest carrying the JSON text and an empty form
 * map, and a no-retry policy. It then cancels requests under the host's tag, clears the queue
 * cache and enqueues the request.
 */
package ir.welveto.app.request.address

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BAddress
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.editAddress(
    body: BAddress,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
){
    val gson = GsonBuilder().create()
    // The cast holds for an object like BAddress, whose JSON tree is an object.
    val params = gson.toJsonTree(body) as JsonObject

    val url = ApiEndpoints.addressEditUrl

    val p = HashMap<String, String?>()

    // The mapper rejects every code, as in createAddress and removeAddress.
    val codeMapper: (Int) -> Boolean = {
        false
    }

    if (!NetworkStatus.NetworkUtils.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {
        val successListener = SuccessListener(
            this, url, Any::class.java, false, success,
            failure, true, codeMapper
        )

        val errorListener = ErrorListener(this, url, false, failure, true, codeMapper)

        // The non-empty JSON text wins over the empty map p in getBody and selects the JSON
        // content type.
        val stringRequest = JsonStringRequest(
            this,
            params.toString(),
            p,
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

        // No retry: one attempt with a 10000 ms timeout, so the edit is never resent
        // automatically.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)

        stringRequest.tag = tag
        // Any earlier request under the same tag is dropped before this one is queued.
        if (tag != null) queue.cancelAll(tag)

        // The cache is cleared for the whole queue, not just this URL.
        queue.cache.clear()
        queue.add(stringRequest)

        val message = "robin-request-stringRequest ----> $url*$p$params"


        if (ApiEndpoints.isDebug) {
            logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", message)
        }
    }
}
