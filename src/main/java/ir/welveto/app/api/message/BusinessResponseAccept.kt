/*
 * Accepts a response by posting two ids, the request id under "ri" and the broadcast id under
 * "br", to the "accept" action of "request/response", with the reply parsed as JResAccept.
 */
package ir.welveto.app.api.message

import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResAccept
import ir.welveto.app.socket.SocketManager
import org.json.JSONObject

fun SocketManager.acceptBusinessResponse(requestId: String, broadcastId: String, success: ((JResponse<JResAccept>) -> Unit), failure: ((JResponse<JResAccept>) -> Unit)) {
    val data = JSONObject()
    data.put("ri", requestId)
    data.put("br", broadcastId)
    request(buildRequest("request/response", "accept", "POST", data), JResAccept::class.java, success, failure)
}
