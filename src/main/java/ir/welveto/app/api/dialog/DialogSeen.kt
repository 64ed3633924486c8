/*
 * Posts a dialog id and a date to the "seen" action of "dialog/dialog" and parses the reply as
 * JResSeen.
 */
package ir.welveto.app.api.dialog

import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSeen
import ir.welveto.app.socket.SocketManager
import java.util.Date
import org.json.JSONObject

fun SocketManager.seen(dialogId: String, createdAt: Date, success: ((JResponse<JResSeen>) -> Unit), failure: ((JResponse<JResSeen>) -> Unit)) {
    val data = JSONObject()
    data.put("di", dialogId)
    // Unlike the list calls, the date is required here, so "ca" is always sent, formatted by
    // DateHelper.formatMongoIsoDate.
    data.put("ca", DateHelper.formatMongoIsoDate(createdAt))
    request(buildRequest("dialog/dialog", "seen", "POST", data), JResSeen::class.java, success, failure)
}
