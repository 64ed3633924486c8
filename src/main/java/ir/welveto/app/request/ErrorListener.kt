/*
 * Turns a Volley error into a JResponse for the caller. It logs the raw error body in debug
 * builds, then parses that body as a JResponse and falls back to the server-down response when
 * parsing fails. It then stamps the requester tag and, unless silent, calls the failure callback
 * and optionally posts a server-error event. The secondary constructors take the same values in
 * other argument orders.
 */
package ir.welveto.app.request

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.reflect.TypeToken
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.gson.GsonHolder as MyGson
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.view.EError
import ir.welveto.app.util.logLongMessage

class ErrorListener<T>(
    private val requester: ApiContext,
    private val url: String,
    private val silent: Boolean,
    private val failureCallback: (JResponse<T>) -> Unit,
    private val showError: Boolean,
    private val codeMapper: (Int) -> Boolean
) : Response.ErrorListener {

    // the same listener under the argument names the social/site and analytics requests pass
    constructor(
        apiContext: ApiContext, url: String, silent: Boolean, showError: Boolean,
        failure: (JResponse<T>) -> Unit, popOnHide: (Int) -> Boolean
    ) : this(apiContext, url, silent, failure, showError, popOnHide)

    /**
     * This order takes the error callback before showError and silent.
     */
    constructor(
        context: ApiContext, url: String, error: (JResponse<T>) -> Unit, showError: Boolean,
        silent: Boolean, popOnHide: (Int) -> Boolean
    ) : this(context, url, silent, error, showError, popOnHide)

    override fun onErrorResponse(error: VolleyError) {
        try {
            // networkResponse is null for errors with no HTTP reply, such as timeouts. The
            // exception is caught, and only the url is logged.
            val msg = "jdoe-response-fail-stringRequest <---- " + url + "*" + String(error.networkResponse.data, Charsets.UTF_8)
            if (ApiEndpoints.isDebugBuild())
                logLongMessage("demoapp-rest-api::" + ApiContext::class.java.simpleName, msg)
        } catch (ex: Exception) {
            ex.printStackTrace()
            val msg = "jdoe-response-fail-stringRequest <---- $url"
            if (ApiEndpoints.isDebugBuild())
                logLongMessage("demoapp-rest-api::" + ApiContext::class.java.simpleName, msg)
        }

        // With no body the string stays empty and goes through the same parse and fallback below.
        val errorString = if (error.networkResponse?.data != null) {
            try {
                String(error.networkResponse.data, Charsets.UTF_8)
            } catch (t: Throwable) {
                t.printStackTrace(); ""
            }
        } else
            ""
        //parse the  result
        val jsonResult: JResponse<T> = try {
            // T is erased at runtime, so this token fixes only the JResponse wrapper and does not
            // convert result to a specific class.
            MyGson.gson.fromJson(errorString, object : TypeToken<JResponse<T>>() {}.type)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // This fallback needs a non-null requester context, and a null one throws here.
            JResponse.serverDown(requester.context!!)
        } catch (e: AssertionError) {
            // AssertionError is an Error, not an Exception, so the catch above does not cover it.
            JResponse.serverDown(requester.context!!)
        }

        //note the request that emitted the response to be easily distinguished
        jsonResult.tag = requester.tag

        if (!silent) {
            failureCallback(jsonResult) // normal failure
            // This runs after the failure callback. codeMapper turns the response code into
            // EError's first argument.
            if (showError) { // show normal error dialog
                EventBusPoster.showServerError(
                    EError(
                        codeMapper(jsonResult.code),
                        jsonResult.message
                    )
                )
            }
        }
    }
}
