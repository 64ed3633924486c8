/*
 * Sends a list of export posts to the server as one JSON object and reports the outcome through
 * the caller's lambdas, with an untyped Any result. The list is serialized first, then the network
 * is checked, then two listeners and a JsonStringRequest sharing url, callbacks and popOnHide are
 * built and queued. Any earlier request under the same tag is cancelled before this one is added.
 */
package ir.welveto.app.request.site

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BExportPost
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.submitSiteInfo(
        exportPostList: ArrayList<BExportPost>,
        success: (JResponse<Any>) -> Unit,
        failure: (JResponse<Any>) -> Unit) {
    val jsonObject = JsonObject()
    // The TypeToken gives Gson the full generic list type, so toJsonTree yields a JsonArray that
    // asJsonArray below can read as one.
    val jsonElement = Gson().toJsonTree(exportPostList, object : TypeToken<ArrayList<BExportPost?>?>() {}.type)
    val jsonArray = jsonElement.asJsonArray
    // The array is wrapped under "posts": two items give {"posts":[{...},{...}]}, and an empty
    // list gives {"posts":[]}.
    jsonObject.add("posts", jsonArray)
    val url = ApiEndpoints.siteSubmitUrl
    val body = jsonObject.toString()
    val params = HashMap<String, String?>()
    val popOnHide: (Int) -> Boolean = { false }
    // The body is already built by this point; when offline it is dropped and no callback is
    // called.
    if (!NetworkStatus.networkUtils.isNetworkAvailable(this.context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    val responseType = Any::class.java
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
            body = body,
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
    // One retry with multiplier 1: a 10 s attempt, then a 20 s one.
    stringRequest.setRetryPolicy(DefaultRetryPolicy(10 * 1000, 1, 1f))
    stringRequest.setTag(tag)
    // Cancel pending requests with the same tag and clear the cache before enqueueing
    if (tag != null) {
        // Volley rejects a null tag in cancelAll; cancelling before add keeps the new request out
        // of the cancel.
        queue.cancelAll(tag)
    }
    queue.cache.clear()
    queue.add(stringRequest)
    // Unlike the parameter-only calls, this log line appends the full JSON body after the params.
    val msg = "jdoe-request-stringRequest ----> ${url}*${params}${body}"
    if (ApiEndpoints.isDebugLogEnabled()) {
        logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", msg)
    }
}
