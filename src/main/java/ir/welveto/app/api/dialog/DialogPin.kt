/*
 * Pins or unpins one dialog through the "pin" action of "dialog/dialog"; the flag goes as a JSON
 * boolean under "pn", so false is sent explicitly.
 */
package ir.welveto.app.api.dialog

import ir.welveto.app.models.JResponse
import ir.welveto.app.socket.SocketManager
import org.json.JSONObject

fun SocketManager.dialogPin(dialogId: String, pin: Boolean, success: ((JResponse<Any>) -> Unit), failure: ((JResponse<Any>) -> Unit)) {
    val data = JSONObject()
    data.put("di", dialogId)
    data.put("pn", pin)
    request(buildRequest("dialog/dialog", "pin", "POST", data), Any::class.java, success, failure)
}
