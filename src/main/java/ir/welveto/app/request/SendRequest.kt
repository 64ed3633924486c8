/*
 * Creates a request record from a BRequest and picks the transport by whether a file is attached.
 * Without a file it posts the fields as a form through JsonStringRequest. With a file it uploads
 * the fields and the file together through MultipartImageRequest. Both paths use the same field
 * map and parse the reply as JResRequest for success or failure.
 */
package ir.welveto.app.request

import com.google.gson.Gson
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BRequest
import ir.welveto.app.models.response.JResRequest
import ir.welveto.app.util.logLongMessage
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import java.io.File

fun ApiContext.sendRequest(
    requestBody: BRequest, file: File?,
    success: (JResponse<JResRequest>) -> Unit,
    failure: (JResponse<JResRequest>) -> Unit
) {
    val jSonBody = hashMapOf(
        "si" to requestBody.si,
        "dc" to requestBody.dc,
        "lt" to requestBody.lt.toString(),
        "ln" to requestBody.ln.toString()
    )
    val filters = requestBody.filters
    // Filters are serialised with Gson into one JSON string under "filters", and only when they
    // are present and non-empty; otherwise the key is absent.
    if (!filters.isNullOrEmpty()) {
        jSonBody["filters"] = Gson().toJson(requestBody.filters).toString()
    }

    /** CREATE REQUEST by stringRequest  */

    if (file == null) {
        val url = ApiEndpoints.requestCreateUrl
        if (!NetworkStatus.isConnected(context)) {
            EventBusPoster.showNoNetwork()
            return
        }
        val replyListener = SuccessListener(
            this,
            url,
            JResRequest::class.java,
            false,
            success,
            failure,
            true
        ) { false }
        val replyErrorListener = ErrorListener(this, url, false, failure, true) { false }
        val stringRequest: Request<String> = JsonStringRequest(
            this,
            null,
            jSonBody,
            Request.Method.POST,
            url,
            JResRequest::class.java,
            false,
            success,
            failure,
            true,
            { false },
            Request.Method.POST,
            url,
            replyListener,
            replyErrorListener
        )
        // Zero retries on the form path, so Volley posts the record at most once.
        stringRequest.retryPolicy =
            DefaultRetryPolicy(10000, 0, 1f)
        stringRequest.tag = tag
        val queue = queue
        if (tag != null) {
            queue.cancelAll(tag)
        }
        queue.cache.clear()
        queue.add(stringRequest)
        val consoleLog = "arman-request-stringRequest ----> $url*$jSonBody"
        if (ApiEndpoints.isDebugMode()) {
            logLongMessage("zenta-rest-api::${ApiContext::class.java.simpleName}", consoleLog)
        }
    } else {
        /** CREATE REQUEST by volleyMultipartRequest  */
        val url = ApiEndpoints.requestCreateUrl
        // Unlike the form path, the multipart path skips the connectivity check, sets no tag and
        // leaves the cache alone. It is queued even when offline, where Volley reports the failure
        // to the error listener. A cancelAll on the context's tag does not reach it.
        val replyListener = JsonResponseListener(
            this,
            url,
            JResRequest::class.java,
            success,
            failure
        )
        val replyErrorListener =
            JsonErrorListener(this, url, failure, true)
        // The fixed "image/jpeg" type gives the file part a ".jpeg" name in getByteData, and
        // jSonBody becomes the request's form fields through getParams.
        val mimeType = "image/jpeg"
        val myImageSendMultipartRequest = MultipartImageRequest(
            this, jSonBody, mimeType, file,
            Request.Method.POST, url,
            JResRequest::class.java, success, failure, true,
            Request.Method.POST, url,
            replyListener, replyErrorListener
        )
        // A 20000 ms timeout, two retries and multiplier 1: the attempts wait 20000, 40000 and
        // 80000 ms, so one upload can spend up to 140000 ms in timeouts.
        myImageSendMultipartRequest.retryPolicy =
            DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(myImageSendMultipartRequest)
        val consoleLog = "arman-request-volleyMultipartRequest ----> $url*$jSonBody"
        if (ApiEndpoints.isDebugMode()) {
            logLongMessage("zenta-rest-api::${ApiContext::class.java.simpleName}", consoleLog)
        }
    }
}
