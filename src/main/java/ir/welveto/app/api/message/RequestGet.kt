/*
 * Fetches one request by its id, sent under "ri" to the "get" action of "request/request", and
 * parses the reply as JResGetRequest.
 */
package ir.welveto.app.api.message

import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResGetRequest
import ir.welveto.app.socket.SocketManager
import org.json.JSONObject

fun SocketManager.getRequest(requestId: String, success: ((JResponse<JResGetRequest>) -> Unit), failure: ((JResponse<JResGetRequest>) -> Unit)) {
    val data = JSONObject()
    data.put("ri", requestId)
    request(buildRequest("request/request", "get", "POST", data), JResGetRequest::class.java, success, failure)
}
