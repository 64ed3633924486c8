/*
 * Handles a successful Volley response in two parsing steps. First the body is read as a JResponse
 * whose result stays a raw JsonElement. Then, only when the code is SUCCESS_CODE, that element is
 * converted to responseClass. If the conversion fails, the response becomes JResponse.done with
 * the envelope's message. If the envelope itself fails to parse, it becomes a server-down
 * response. The final response is tagged with the host's tag and sent to onSuccess or onFailure by
 * its code.
 */
package ir.welveto.app.request

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.gson.GsonHolder
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.view.EError
import ir.welveto.app.util.logLongMessage

class JsonResponseListener<T:Any>(
    private val host: ApiContext,
    private val url:String,
    private val responseClass: Class<T>,
    private val onSuccess: (JResponse<T>) -> Unit,
    private val onFailure: (JResponse<T>) -> Unit
) : Response.Listener<NetworkResponse> {

    override fun onResponse(res: NetworkResponse) {
        // The body is always decoded as UTF-8, whatever charset the response headers name.
        val jsonString = String(res.data, Charsets.UTF_8)
        val message = "robin-response-success-volleyMultipartRequest <---- $url*$jsonString"

        if (ApiEndpoints.isDebug) {
            logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", message)
        }

        var response: JResponse<T>

        try {
            val jResponseListType = object : TypeToken<JResponse<JsonElement>>() {}.type

            response = GsonHolder.gson.fromJson<JResponse<T>>(jsonString, jResponseListType)
            try {
                // the envelope keeps the raw result, which is converted to the requested class here
                if (response.code == JResponse.SUCCESS_CODE) {
                    // The cast holds because the envelope was parsed with a JsonElement result
                    // just above.
                    response.result = GsonHolder.gson.fromJson<T>(response.result as JsonElement, responseClass)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A null envelope message becomes "" here.
                response = JResponse.done(response.message ?: "")
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // serverDown needs host.context; the !! throws if the host has none.
            response = JResponse.serverDown(host.context!!)
        }

        response.tag = host.tag
        // Only SUCCESS_CODE reaches onSuccess; every other code calls onFailure and then always
        // posts a server-error event.
        if (response.code == JResponse.SUCCESS_CODE) {
            onSuccess(response)
        } else {
            // Unlike JsonErrorListener, no showError flag governs this event.
            onFailure(response)
            EventBusPoster.showServerError(EError(false, response.message))
        }
    }
}
