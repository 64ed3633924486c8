/*
 * A Volley StringRequest that sends either a JSON text body or form-encoded parameters, and adds
 * the stored token as a header. The primary constructor hands only method, url and the two
 * listeners to StringRequest. The secondary constructors reorder their arguments into the
 * primary's slots. getBody and getBodyContentType both branch on whether body is non-empty, so
 * payload and content type always agree. host supplies the Android context for the shared
 * preferences and the query-string builder for form bodies.
 */
package ir.welveto.app.request

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.util.logLongMessage

class JsonStringRequest(
    private val host: ApiContext,
    private val body: String?,
    private val params: Map<String, *>?,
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

    // the same request under the argument names the other request files pass
    constructor(
        host: ApiContext, body: String?, params: Map<String, *>?, hasInternetRetry: Int, tagName: String, responseClass: Class<*>,
        hideProgress: Boolean, onSuccess: (Nothing) -> Unit, onFailure: (Nothing) -> Unit, showError: Boolean,
        popOnHide: (Int) -> Boolean, successListener: Response.Listener<String>, errorListener: Response.ErrorListener
    ) : this(host, body, params, hasInternetRetry, tagName, responseClass, hideProgress, onSuccess, onFailure, showError,
        popOnHide, hasInternetRetry, tagName, successListener, errorListener)

    /**
     * codeMapper and showError are swapped into the primary's order; method and url land in
     * hasInternetRetry and tagName, while requesterMethod and requesterUrl become the real HTTP
     * method and URL.
     */
    constructor(
        requester: ApiContext, headers: String?, params: Map<String, *>?, method: Int, url: String, errorClass: Class<*>,
        silent: Boolean, successCallback: (Nothing) -> Unit, failureCallback: (Nothing) -> Unit, codeMapper: (Int) -> Boolean,
        showError: Boolean, requesterMethod: Int, requesterUrl: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener
    ) : this(requester, headers, params, method, url, errorClass, silent, successCallback, failureCallback, showError,
        codeMapper, requesterMethod, requesterUrl, listener, errorListener)

    /**
     * Callers pass failure before success here; the delegation swaps them back. silent fills
     * hideProgress, and realUrl becomes the request URL.
     */
    constructor(
        apiContext: ApiContext, body: String?, params: Map<String, *>?, method_: Int, url: String, responseType: Class<*>,
        silent: Boolean, showError: Boolean, failure: (Nothing) -> Unit, success: (Nothing) -> Unit, popOnHide: (Int) -> Boolean,
        method: Int, realUrl: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener
    ) : this(apiContext, body, params, method_, url, responseType, silent, success, failure, showError,
        popOnHide, method, realUrl, listener, errorListener)

    /**
     * success, failure, showError and silent are reordered into the primary's silent, success,
     * failure, showError order.
     */
    constructor(
        context: ApiContext, requestBody: String?, params: Map<String, *>?, methodType: Int, url: String, successClazz: Class<*>,
        success: (Nothing) -> Unit, failure: (Nothing) -> Unit, showError: Boolean, silent: Boolean, popOnHide: (Int) -> Boolean,
        requestMethod: Int, requestUrl: String, innerSuccessListener: Response.Listener<String>, innerErrorListener: Response.ErrorListener
    ) : this(context, requestBody, params, methodType, url, successClazz, silent, success, failure, showError,
        popOnHide, requestMethod, requestUrl, innerSuccessListener, innerErrorListener)

    // a JSON body takes precedence over the form parameters
    override fun getBody(): ByteArray {
        // Example: createAddress passes JSON text, so that text is sent; removeAddress passes a
        // null body and {addressId}, so a query string is sent; addressList passes a null body and
        // an empty map, so the else branch encodes an empty map.
        return when {
            body.isNullOrEmpty().not() -> body!!.toByteArray()
            params.isNullOrEmpty().not() -> host.buildQueryString(params!!).toByteArray()
            else -> host.buildQueryString(HashMap<String, String>()).toByteArray()
        }
    }

    /**
     * Without a body this falls back to Volley's form default, application/x-www-form-urlencoded
     * with a UTF-8 charset.
     */
    override fun getBodyContentType(): String =
        if (body.isNullOrEmpty().not()) "application/json"
        else super.getBodyContentType()

    /**
     * A fresh map is built on each call, so only the token header is sent and none from super.
     * host.context must be non-null for the preferences read.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val prefs = MySharedPref(host.context!!)
        val token = prefs.token
        // The log shows "***" when a token exists and never the token itself.
        val logT = "token:" + if (token.isNotEmpty()) "***" else ""
        if (ApiEndpoints.isDebug) {
            logLongMessage("acme-token::${JsonStringRequest::class.java.simpleName}", logT)
        }

        // An empty token sends no header at all.
        if (token.isNotEmpty()) headers.put("t", token)
        return headers
    }
}
