/*
 * Fetches one dialog's messages from the "list" action of "dialog/message" and parses the reply as
 * JResMessage.
 */
package ir.welveto.app.api.message

import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResMessage
import ir.welveto.app.socket.SocketManager
import java.util.Date
import org.json.JSONObject

fun SocketManager.messageList(dialogId: String, date: Date?, success: ((JResponse<JResMessage>) -> Unit), failure: ((JResponse<JResMessage>) -> Unit)) {
    val data = JSONObject()
    data.put("di", dialogId)
    // A null date leaves out "ca"; a given date is formatted by DateHelper.formatMongoIsoDate, the
    // same as the other date fields.
    if (date != null) data.put("ca", DateHelper.formatMongoIsoDate(date))
    request(buildRequest("dialog/message", "list", "POST", data), JResMessage::class.java, success, failure)
}
