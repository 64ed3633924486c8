/*
 * Builds a Volley multipart POST that uploads one file under the part key "ma" and sends any given
 * form fields with it. It also adds the stored token as the "t" header. The method, url and both
 * listeners go to BaseMultipartRequest, and those listeners handle the response.
 */
package ir.welveto.app.request

import android.text.format.DateFormat
import com.android.volley.NetworkResponse
import com.android.volley.Response
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.BaseMultipartRequest
import ir.welveto.app.helpers.BaseMultipartRequest.DataPart
import ir.welveto.app.helpers.PhotoFileManager
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.util.logLongMessage
import java.io.File
import java.util.Date
import java.util.HashMap

class MultipartImageRequest<T>(
    private val client: ApiContext,
    private val params: HashMap<String, String>?,
    private val mimeType: String?,
    private val file: File,
    requestMethod: Int,
    requestUrl: String,
    responseClass: Class<T>,
    success: (JResponse<T>) -> Unit,
    failure: (JResponse<T>) -> Unit,
    silent: Boolean,
    method: Int,
    url: String,
    listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : BaseMultipartRequest(
    method, url, listener, errorListener
) {
    /**
     * Returns at most one part. The extension is ".m4a" only when the MIME type is exactly
     * "audio/m4a"; any other type, null included, gets ".jpeg". If readFileBytes returns null, the
     * map is empty and no file part is sent. The name comes from the current time, so two uploads
     * in the same second share a name.
     */
    override fun getByteData(): Map<String, DataPart> {
        val params = HashMap<String, DataPart>()
        var extension = ".jpeg"
        if (mimeType == "audio/m4a") {
            extension = ".m4a"
        }
        val fileByteArray = PhotoFileManager.readFileBytes(file)
        if (fileByteArray != null) {
            val date = Date().time
            val fileName = DateFormat.format("MM-dd-yy_hh.mm.ss", date).toString() + extension
            params["ma"] = DataPart(fileName, fileByteArray, mimeType)
        }
        return params
    }

    override fun getBodyContentType(): String {
        return super.getBodyContentType()
    }

    /**
     * Reads the token on every call through client.context!!, which throws if the context is null.
     * The "t" header is added only for a non-empty token, so an empty token sends no headers at
     * all.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        val token =
            MySharedPref(client.context!!).token
        // the token value itself is never written to the log
        val consoleLog = "token:" + if (token.isNotEmpty()) "***" else ""
        if (ApiEndpoints.isDebugMode()) {
            logLongMessage("zenta-token::${MultipartImageRequest::class.java.simpleName}", consoleLog)
        }
        if (token.isNotEmpty()) {
            headers["t"] = token
        }

        return headers
    }

    /**
     * A null or empty params map falls back to the base class's parameters.
     */
    override fun getParams(): Map<String, String>? {
        return if (!params.isNullOrEmpty()) params else super.getParams()
    }
}
