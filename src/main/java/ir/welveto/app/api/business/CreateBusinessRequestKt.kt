/*
 * Creates a business by serializing the registration form to JSON with Gson and posting it as the
 * body, with no params. Offline, it only shows the no-network event. Online, it follows the shared
 * request path but disables retries.
 */
package ir.welveto.app.api.business

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BBusinessUserRegister
import ir.welveto.app.models.response.JResCreateBusiness
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

//Business -> Create
fun ApiContext.createBusiness(
    form: BBusinessUserRegister?,
    success: (JResponse<JResCreateBusiness>) -> Unit,
    failure: (JResponse<JResCreateBusiness>) -> Unit
) {
    // form must be non-null: Gson turns null into JsonNull, and the cast to JsonObject then throws
    // ClassCastException. Default Gson leaves the form's null fields out of the body.
    val body = GsonBuilder().create().toJsonTree(form) as JsonObject
    val url = ApiEndpoints.businessCreateUrl
    val bodyString = body.toString()

    if (!NetworkStatus.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        // Params are null here rather than an empty map, so the form travels only in the body
        // string.
        val stringRequest = JsonStringRequest(
            this,
            bodyString,
            null,
            Request.Method.POST,
            url,
            JResCreateBusiness::class.java,
            false,
            success,
            failure,
            true,
            CreateBusinessPopOnHide,
            Request.Method.POST,
            url,
            SuccessListener(
                this,
                url,
                JResCreateBusiness::class.java,
                false,
                success,
                failure,
                true,
                CreateBusinessPopOnHide
            ),
            ErrorListener(
                this,
                url,
                false,
                failure,
                true,
                CreateBusinessPopOnHide
            )
        )
        // With zero retries, a create that times out after 10000 ms is not resent by the queue.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 0, 1.0f))
        stringRequest.setTag(tag)
        // remove all of the request that has this tag name from the queue
        tag?.let {
            // This drops queued requests sharing this tag, including other kinds of call made
            // through the same ApiContext; with no tag, none are cancelled.
            queue.cancelAll(it)
        }
        // clear the response cache of the queue
        queue.cache.clear()
        // add the request object to the queue to be executed
        queue.add(stringRequest)
        // Params print as an empty string, so the message is url* followed directly by the JSON
        // body.
        val logMsg =
            "alex-request-stringRequest ----> " + url + "*" + "" + (bodyString ?: "")
        if (ApiEndpoints.DEBUG_LOG) {
            logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, logMsg)
        }
    }
}
