/*
 * Uploads a chat media file as a multipart POST that adds a message to a dialog, and passes the
 * JResDialog result to success or failure. The form fields are built first, then the request and
 * its JSON listeners are created and queued at once. Unlike the string requests, it checks no
 * network status, sets no tag, cancels nothing and leaves the queue cache alone.
 */
package ir.welveto.app.request.media

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResDialog
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.JsonErrorListener
import ir.welveto.app.request.JsonResponseListener
import ir.welveto.app.request.MultipartImageRequest
import ir.welveto.app.util.logLongMessage
import java.io.File

fun ApiContext.chatMediaUpload(
    file: File,
    dialogId: String,
    msgTp: Int,
    replyMessageId: String,
    voiceMetrics: ArrayList<Float>?,
    success: (JResponse<JResDialog>) -> Unit,
    failure: (JResponse<JResDialog>) -> Unit
) {
    val requestMap = HashMap<String, String>().apply {
        put("tp", msgTp.toString())
        put("di", dialogId)
        // A blank reply id, including only spaces, leaves "rt" out of the form.
        if (replyMessageId.isNotBlank()) {
            put("rt", replyMessageId)
        }
        // Null or empty metrics leave the field out. Otherwise Gson writes them as a JSON array,
        // so [0.5, 1.25] becomes "[0.5,1.25]".
        voiceMetrics?.let { metrics ->
            if (metrics.isNotEmpty()) {
                val voiceMetricsStr =
                    Gson().toJsonTree(metrics, object : TypeToken<ArrayList<Float>>() {}.type)
                        .toString()
                put("voiceMetrics", voiceMetricsStr)
            }
        }
    }
    val url = ApiEndpoints.dialogMessageSendUrl
    // The MIME type is chosen from the message type, not from the file.
    val volleyMultipartRequest = MultipartImageRequest(
        this,
        requestMap,
        JMessage.getMimeType(msgTp),
        file,
        Request.Method.POST,
        url,
        JResDialog::class.java,
        success,
        failure,
        false,
        Request.Method.POST,
        url,
        JsonResponseListener(this, url, JResDialog::class.java, success, failure),
        JsonErrorListener(this, url, failure, false)
    )
    // A 20000 ms timeout with two retries and backoff 1 gives waits of 20000, 40000 and 80000 ms.
    volleyMultipartRequest.retryPolicy =
        DefaultRetryPolicy(
            20000,
            2,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    queue.add(volleyMultipartRequest)
    if (ApiEndpoints.isDebug) logLongMessage(
        "exampleapp-rest-api::" + ApiContext::class.java.simpleName,
        "sample-request-volleyMultipartRequest ----> $url*$requestMap"
    )
}
