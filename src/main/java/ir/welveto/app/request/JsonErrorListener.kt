/*
 * Turns a Volley error into a JResponse for the caller. The raw error body is logged in debug
 * builds and decoded as UTF-8. It is then parsed as a JResponse envelope, and a server-down
 * response built from the host context replaces it if parsing throws. The result is stamped with
 * the host's tag and handed to onResult. A server-error event is posted only when showError is
 * set.
 */
package ir.welveto.app.request

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.reflect.TypeToken
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.gson.GsonHolder
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.view.EError
import ir.welveto.app.util.logLongMessage

class JsonErrorListener<T>(
    private val host: ApiContext,
    private val url: String,
    private val onResult: (JResponse<T>) -> Unit,
    private val showError: Boolean
) : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        var response: JResponse<T>

        try {
            // networkResponse is null for errors without a response, so this can throw; the catch
            // below only prints it, and the callback still runs.
            val message = "robin-response-fail-volleyMultipartRequest <---- $url*" + String(e.networkResponse.data, Charsets.UTF_8)
            if (ApiEndpoints.isDebug) {
                logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", message)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        val jsonString = if (e.networkResponse?.data != null) {
            try {
                String(e.networkResponse.data, Charsets.UTF_8)
            } catch (ex: Throwable) {
                ex.printStackTrace()
                ""
            }
        } else ""

        try {
            // The star-projected token leaves result in Gson's own default types, not T; the cast
            // to JResponse<T> is unchecked.
            val jResponseMapListType = object : TypeToken<JResponse<*>>() {}.type

            response = GsonHolder.gson.fromJson<JResponse<T>>(jsonString, jResponseMapListType)
        } catch (e: Exception) {
            e.printStackTrace()
            response = JResponse.serverDown(host.context!!)
        } catch (ex: AssertionError) {
            response = JResponse.serverDown(host.context!!)
        }

        response.tag = host.tag
        onResult(response)
        // The event is posted after onResult and carries the parsed envelope's message.
        if (showError) {
            EventBusPoster.showServerError(EError(false, response.message))
        }
    }
}
