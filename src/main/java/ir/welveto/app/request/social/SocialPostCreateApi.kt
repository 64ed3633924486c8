/*
 * Creates a post from a BCreatePostExtLink by sending it as a JSON body, and passes the parsed
 * JResPost or the failure to the caller's lambdas. The body is serialized before the network
 * check, and the check ends the call without a callback when offline. The two listeners and the
 * JsonStringRequest share url, callbacks and popOnHide, and are queued under the context's tag
 * after older requests with that tag are cancelled. This call allows the longest wait in these
 * files, 30 s.
 */
package ir.welveto.app.request.social

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BCreatePostExtLink
import ir.welveto.app.models.response.JResPost
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.socialPostCreate(
        body: BCreatePostExtLink,
        success: (JResponse<JResPost>) -> Unit,
        failure: (JResponse<JResPost>) -> Unit) {
    // Gson turns the object's fields into a JSON tree, leaving out null fields by default; the
    // cast expects a JSON object, which a plain class gives.
    val jsonObject = GsonBuilder().create().toJsonTree(body) as JsonObject
    val url = ApiEndpoints.postCreateAltUrl
    val params = HashMap<String, String?>()
    val jsonBody = jsonObject.toString()
    // popOnHide answers false for every Int it is given.
    val popOnHide: (Int) -> Boolean = { false }
    if (!NetworkStatus.networkUtils.isNetworkAvailable(this.context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    val responseType = JResPost::class.java
    val listener = SuccessListener(
            apiContext = this,
            url = url,
            type = responseType,
            silent = false,
            success = success,
            failure = failure,
            showError = true,
            popOnHide = popOnHide)
    val errorListener = ErrorListener(
            apiContext = this,
            url = url,
            silent = false,
            failure = failure,
            showError = true,
            popOnHide = popOnHide)
    val queue = queue
    val stringRequest = JsonStringRequest(
            apiContext = this,
            body = jsonBody,
            params = params,
            method_ = Request.Method.POST,
            url = url,
            responseType = responseType,
            silent = false,
            failure = failure,
            success = success,
            showError = true,
            popOnHide = popOnHide,
            method = Request.Method.POST,
            realUrl = url,
            listener = listener,
            errorListener = errorListener
    )
    // One 30 s attempt with no retry, so Volley sends the post at most once.
    stringRequest.setRetryPolicy(DefaultRetryPolicy(30 * 1000, 0, 1f))
    stringRequest.setTag(tag)
    // Cancel pending requests with the same tag and clear the cache before enqueueing
    if (tag != null) {
        // Volley rejects a null tag in cancelAll; cancelling before add keeps the new request out
        // of the cancel.
        queue.cancelAll(tag)
    }
    queue.cache.clear()
    queue.add(stringRequest)
    // This log line includes the whole JSON body after the empty params.
    val msg = "jdoe-request-stringRequest ----> ${url}*${params}${jsonBody}"
    if (ApiEndpoints.isDebugLogEnabled()) {
        logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", msg)
    }
}
