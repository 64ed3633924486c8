/*
 * Removes a dialog by sending only its id under "di" to the "remove" action of "dialog/dialog",
 * with the reply parsed as Any.
 */
package ir.welveto.app.api.dialog

import ir.welveto.app.models.JResponse
import ir.welveto.app.socket.SocketManager
import org.json.JSONObject

fun SocketManager.dialogRemove(dialogId: String, success: ((JResponse<Any>) -> Unit), failure: ((JResponse<Any>) -> Unit)) {
    val data = JSONObject()
    data.put("di", dialogId)
    request(buildRequest("dialog/dialog", "remove", "POST", data), Any::class.java, success, failure)
}
