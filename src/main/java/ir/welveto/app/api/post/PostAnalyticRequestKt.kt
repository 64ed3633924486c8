/*
 * Requests analytics for one post, sending its id as a request param. Offline, it only triggers
 * the no-network event. Online, it cancels tagged requests and clears the queue cache, then
 * enqueues one POST whose listeners use AlwaysTrue and logs it when debug logging is on.
 */
package ir.welveto.app.api.post

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResPostAnanlytic
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

//Post -> Analytic
fun ApiContext.reportPostAnalytic(
    postId: String,
    success: (JResponse<JResPostAnanlytic>) -> Unit,
    failure: (JResponse<JResPostAnanlytic>) -> Unit
) {
    // This map is passed as the params argument, not as a body; postId "p9" gives {id=p9}.
    val body = hashMapOf("id" to postId)
    val url = ApiEndpoints.analyticPostReportUrl

    // Offline, neither success nor failure is invoked.
    if (!NetworkStatus.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        // The body string is null, so the id reaches the server only through params.
        val stringRequest = JsonStringRequest(
            this,
            null,
            body,
            Request.Method.POST,
            url,
            JResPostAnanlytic::class.java,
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
                JResPostAnanlytic::class.java,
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
        // A timed-out request is tried once more with the same 10000 ms limit.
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
        // Prints url*map, e.g. url*{id=p9}, with nothing after it.
        val logMsg = "alex-request-stringRequest ----> " + url + "*" + (body ?: "") + ""
        if (ApiEndpoints.DEBUG_LOG) {
            logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, logMsg)
        }
    }
}
