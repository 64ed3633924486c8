/*
 * Sends an edited business form as a Gson-serialized JSON body to the edit endpoint, with null
 * params. It shares the create call's form type and serialization but expects a JResBusiness
 * response. It keeps one retry and passes EditBusinessPopOnHide, which answers false, to the
 * request and to both listeners.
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
import ir.welveto.app.models.response.JResBusiness
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

//Business -> Edit
fun ApiContext.editBusiness(
    form: BBusinessUserRegister?,
    success: (JResponse<JResBusiness>) -> Unit,
    failure: (JResponse<JResBusiness>) -> Unit
) {
    // A null form fails here, because toJsonTree yields JsonNull, which cannot be cast to
    // JsonObject. Default Gson omits the null fields of a non-null form.
    val body = GsonBuilder().create().toJsonTree(form) as JsonObject
    val url = ApiEndpoints.businessEditUrl
    val bodyString = body.toString()

    // Offline, the form is never sent and neither callback fires.
    if (!NetworkStatus.isOnline(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        val stringRequest = JsonStringRequest(
            this,
            bodyString,
            null,
            Request.Method.POST,
            url,
            JResBusiness::class.java,
            false,
            success,
            failure,
            true,
            EditBusinessPopOnHide,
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
                EditBusinessPopOnHide
            ),
            ErrorListener(
                this,
                url,
                false,
                failure,
                true,
                EditBusinessPopOnHide
            )
        )
        // A 10000 ms timeout with one retry means an edit can reach the server twice if the first
        // response is slow.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
        stringRequest.setTag(tag)
        // remove all of the request that has this tag name from the queue
        tag?.let {
            // This cancels any queued request under this tag and is skipped when tag is null.
            queue.cancelAll(it)
        }
        // clear the response cache of the queue
        queue.cache.clear()
        // add the request object to the queue to be executed
        queue.add(stringRequest)
        val logMsg =
            "alex-request-stringRequest ----> " + url + "*" + "" + (bodyString ?: "")
        if (ApiEndpoints.DEBUG_LOG) {
            logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, logMsg)
        }
    }
}
