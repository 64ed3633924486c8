/*
 * Builds a multipart/form-data body in memory for Volley. Text fields from getParams() come first,
 * then file parts from getByteData(). Each part opens with the boundary line, and the body closes
 * with the final boundary. Subclasses supply the parts by overriding those two methods. The
 * response is not parsed: it is passed on with cache headers taken from it.
 */
package ir.welveto.app.helpers

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * multipart/form-data request: every getParams() entry becomes a text part and every getByteData()
 * entry a file part. The raw NetworkResponse is delivered to the listener.
 */
abstract class BaseMultipartRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    /**
     * One value per request. The content type and the body must both carry this same boundary.
     */
    private val boundary = "apiclient-" + System.currentTimeMillis()

    open fun getByteData(): Map<String, DataPart> = emptyMap()

    override fun getBodyContentType(): String = "multipart/form-data;boundary=$boundary"

    override fun getBody(): ByteArray {
        val bos = ByteArrayOutputStream()
        val dos = DataOutputStream(bos)
        // A null map from getParams() simply adds no text parts.
        getParams()?.forEach { (name, value) ->
            dos.writeBytes("--$boundary\r\n")
            dos.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
            // Values are encoded with the request's params encoding. Header lines go through
            // writeBytes, which keeps only the low byte of each char.
            dos.write(value.toByteArray(charset(paramsEncoding)))
            dos.writeBytes("\r\n")
        }
        getByteData().forEach { (name, part) ->
            dos.writeBytes("--$boundary\r\n")
            dos.writeBytes("Content-Disposition: form-data; name=\"$name\"; filename=\"${part.fileName}\"\r\n")
            // The Content-Type line is written only when the part has a type.
            part.type?.let { dos.writeBytes("Content-Type: $it\r\n") }
            dos.writeBytes("\r\n")
            dos.write(part.content)
            dos.writeBytes("\r\n")
        }
        // The closing boundary carries a trailing "--", which ends the multipart body.
        dos.writeBytes("--$boundary--\r\n")
        return bos.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
        Response.success(response, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: NetworkResponse) {
        listener.onResponse(response)
    }

    class DataPart(val fileName: String, val content: ByteArray, val type: String?)
}
