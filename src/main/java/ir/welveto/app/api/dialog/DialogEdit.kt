package ir.welveto.app.api.dialog

import ir.welveto.app.models.JResponse
import ir.welveto.app.socket.SocketManager
import java.util.Date
import org.json.JSONObject

fun SocketManager.editDialog(dialogId: String, muteUntil: Date?, success: ((JResponse<Any>) -> Unit), failure: ((JResponse<Any>) -> Unit)) {
    val data = JSONObject()
    data.put("di", dialogId)
    // Any non-null muteUntil sends one fixed timestamp; null sends an explicit JSON null rather than
    // omitting "mu".
    data.put("mu", if (muteUntil == null) JSONObject.NULL else "2100-01-01T00:00:00.000Z")
    request(buildRequest("dialog/dialog", "edit", "POST", data), Any::class.java, success, failure)
}
