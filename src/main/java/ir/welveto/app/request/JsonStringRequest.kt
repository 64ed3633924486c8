package ir.welveto.app.request

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.util.logLongMessage

class JsonStringRequest(
    private val host: ApiContext,
    private val body: String?,
    private val params: HashMap<String, String?>?,
    hasInternetRetry: Int,
    tagName: String,
    responseClass: Class<*>,
    hideProgress: Boolean,
    onSuccess: (Nothing) -> Unit,
    onFailure: (Nothing) -> Unit,
    showError: Boolean,
    codeMapper: (Int) -> Boolean,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    // a JSON body takes precedence over the form parameters
    override fun getBody(): ByteArray {
        return when {
            // toByteArray encodes UTF-8; with no body or params an empty map is still passed to
            // buildQueryString.
            body.isNullOrEmpty().not() -> body!!.toByteArray()
            params.isNullOrEmpty().not() -> host.buildQueryString(params!!).toByteArray()
            else -> host.buildQueryString(HashMap()).toByteArray()
        }
    }

    /**
     * Falls back to Volley's form-encoded type when params are sent.
     */
    override fun getBodyContentType(): String =
        if (body.isNullOrEmpty().not()) "application/json"
        else super.getBodyContentType()

    override fun getHeaders(): MutableMap<String, String> {
        // A fresh map per call; no header is added while the token is empty.
        val headers = HashMap<String, String>()
        val prefs = MySharedPref(host.context!!)
        val token = prefs.token
        // Only a mask is logged, never the token itself.
        val logT = "token:" + if (token.isNotEmpty()) "***" else ""
        if (ApiEndpoints.isDebug) {
            logLongMessage("acme-token::${JsonStringRequest::class.java.simpleName}", logT)
        }

        if (token.isNotEmpty()) headers.put("t", token)
        return headers
    }
}
