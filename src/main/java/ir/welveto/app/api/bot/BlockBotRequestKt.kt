/*
 * Posts a JSON body that sets whether a bot is blocked. Offline, it only raises the no-network
 * event. Online, it builds one request and its success and error listeners from the same values.
 * It then cancels queued requests under the context's tag, clears the queue cache, enqueues the
 * request and logs it when debug logging is on.
 */
package ir.welveto.app.api.bot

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

//bot -> block
fun ApiContext.blockBot(
    botId: String,
    block: Boolean,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    // Create a JSON body object
    val body = JSONObject()
    // Example: botId "7" and block true give a body holding "bi":"7" and "bl":true, with the flag
    // as a JSON boolean.
    body.put("bi", botId)
    body.put("bl", block)
    val url = ApiEndpoints.botBlockUrl
    val params = HashMap<String, String>()
    val bodyString = body.toString()

    // Offline, no request is made and neither success nor failure is called, so a caller waiting
    // on a callback gets none.
    if (!NetworkStatus.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {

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
            BlockBotPopOnHide,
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
                BlockBotPopOnHide
            ),
            ErrorListener(
                this,
                url,
                false,
                failure,
                true,
                BlockBotPopOnHide
            )
        )
        // A 10000 ms timeout, one retry and a multiplier of 1.0 allow up to two attempts, each
        // limited to 10 s.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
        stringRequest.setTag(tag)
        // remove all of the request that has this tag name from the queue
        tag?.let {
            // This cancels every queued request carrying this tag, not only earlier block calls; a
            // null tag skips the step.
            queue.cancelAll(it)
        }
        // clear the response cache of the queue
        queue.cache.clear()
        // add the request object to the queue to be executed
        queue.add(stringRequest)
        // The message is built even when logging is off; with empty params it reads url*{}
        // followed by the JSON body.
        val logMsg =
            "alex-request-stringRequest ----> " + url + "*" + params + (bodyString ?: "")
        if (ApiEndpoints.DEBUG_LOG) {
            logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, logMsg)
        }
    }
}
