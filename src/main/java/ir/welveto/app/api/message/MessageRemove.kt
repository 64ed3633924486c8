/*
 * Deletes one message, named by its dialog id under "di" and its message id under "mi", through
 * the "remove" action of "dialog/message"; the reply is parsed as JResDialog.
 */
package ir.welveto.app.api.message

import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResDialog
import ir.welveto.app.socket.SocketManager
import org.json.JSONObject

fun SocketManager.messageRemove(
    dialogId: String,
    messageId: String,
    success: ((JResponse<JResDialog>) -> Unit),
    failure: ((JResponse<JResDialog>) -> Unit)
) {
    val data = JSONObject()
    data.put("di", dialogId)
    data.put("mi", messageId)
    request(buildRequest("dialog/message", "remove", "POST", data), JResDialog::class.java, success, failure)
}
