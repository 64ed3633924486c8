/*
 * Uploads an image as a multipart POST tied to a foreign id and type, and passes the JResMedia
 * response to success or failure. The form map is built, then the request with its JSON listeners
 * is created and queued at once. There is no connectivity check and no cache clearing. The success
 * callback here takes a nullable response.
 */
package ir.welveto.app.request.media

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResMedia
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.JsonErrorListener
import ir.welveto.app.request.JsonResponseListener
import ir.welveto.app.request.MultipartImageRequest
import ir.welveto.app.util.logLongMessage
import java.io.File

/**
 * Uploads an image file to the server; the resulting media is passed to [success].
 *
 * @receiver Volley queue instance, context and request tag
 * @param file image file
 */
fun ApiContext.mediaUpload(
    file: File,
    foreignId: String,
    foreignType: String,
    documentType: String?,
    tag: String?,
    success: (JResponse<JResMedia>?) -> Unit,
    failure: (JResponse<JResMedia>) -> Unit
) {
    val requestMap = HashMap<String, String>().apply {
        put("ft", foreignType)
        put("fi", foreignId)
        // A null document type leaves the field out, but an empty string is still sent.
        if (documentType != null) {
            put("documentType", documentType)
        }
        // This tag parameter shadows ApiContext.tag. It is sent only as a form field, and only
        // when not null or blank. It never becomes the Volley request tag.
        if (!tag.isNullOrBlank()) {
            put("tag", tag)
        }
    }
    val url = ApiEndpoints.mediaUploadUrl
    // The MIME type is always "image/jpeg", whatever the file contains.
    val volleyMultipartRequest = MultipartImageRequest(
        this,
        requestMap,
        "image/jpeg",
        file,
        Request.Method.POST,
        url,
        JResMedia::class.java,
        success,
        failure,
        true,
        Request.Method.POST,
        url,
        JsonResponseListener(this, url, JResMedia::class.java, success, failure),
        JsonErrorListener(this, url, failure, true)
    )
    // Two retries with backoff 1 give waits of 20000, 40000 and 80000 ms.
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
