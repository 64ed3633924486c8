/*
 * Creates an address by sending a BAddress as a JSON body. The body is serialized to a JsonObject.
 * When online, SuccessListener and ErrorListener (expecting Any) are wrapped in a POST
 * JsonStringRequest with that JSON text and an empty form map, so the JSON branch of getBody is
 * taken. Earlier requests under the host's tag are cancelled, the cache is cleared, and the
 * request is enqueued. When offline, only a no-network event is posted.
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

fun ApiContext.createAddress(
    body: BAddress,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
){
    // A fresh default Gson is built here rather than using GsonHolder.gson.
    val gson = GsonBuilder().create()
    val params = gson.toJsonTree(body) as JsonObject

    val url = ApiEndpoints.addressCreateUrl

    // p is always empty; it is passed only to fill the params slot and for the log.
    val p = HashMap<String, String?>()

    // Unlike addressList, this mapper answers false for every code.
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

        // params.toString() is the JSON text, which is non-empty, so it is sent as
        // application/json.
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

        // Zero retries: a single 10000 ms attempt, so a timed-out create is not sent twice.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)

        stringRequest.tag = tag
        if (tag != null) queue.cancelAll(tag)

        queue.cache.clear()
        queue.add(stringRequest)

        // The empty p prints as {}, so the log reads url*{} followed by the JSON.
        val message = "robin-request-stringRequest ----> $url*$p$params"


        if (ApiEndpoints.isDebug) {
            logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", message)
        }
    }
}
