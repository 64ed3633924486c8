/*
 * Sends a typing signal for one dialog to the "isTyping" action of "dialog/dialog"; the body
 * carries only the dialog id.
 */
package ir.welveto.app.api.dialog

import ir.welveto.app.models.JResponse
import ir.welveto.app.socket.SocketManager
import org.json.JSONObject

fun SocketManager.isTyping(dialogId: String, success: ((JResponse<Any>) -> Unit), failure: ((JResponse<Any>) -> Unit)) {
    val data = JSONObject()
    data.put("di", dialogId)
    request(buildRequest("dialog/dialog", "isTyping", "POST", data), Any::class.java, success, failure)
}
