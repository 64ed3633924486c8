/*
 * Sends a dialog's id under "di" to the "info" action of "dialog/dialog" and parses the reply as
 * JResMessage, though the function is named lastSeen.
 */
package ir.welveto.app.api.dialog

import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResMessage
import ir.welveto.app.socket.SocketManager
import org.json.JSONObject

fun SocketManager.lastSeen(dialogId: String, success: ((JResponse<JResMessage>) -> Unit), failure: ((JResponse<JResMessage>) -> Unit)) {
    val data = JSONObject()
    data.put("di", dialogId)
    request(buildRequest("dialog/dialog", "info", "POST", data), JResMessage::class.java, success, failure)
}
