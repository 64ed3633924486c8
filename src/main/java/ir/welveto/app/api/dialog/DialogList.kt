/*
 * Requests dialogs from the "list" action of "dialog/dialog" and parses the reply as
 * JResDialogArray; both filters are optional.
 */
package ir.welveto.app.api.dialog

import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResDialogArray
import ir.welveto.app.socket.SocketManager
import java.util.Date
import org.json.JSONObject

fun SocketManager.dialogList(date: Date?, type: String?, success: ((JResponse<JResDialogArray>) -> Unit), failure: ((JResponse<JResDialogArray>) -> Unit)) {
    val data = JSONObject()
    // A null or blank type drops "tp" and a null date drops "ca", so with neither set the body is
    // an empty JSON object.
    if (!type.isNullOrBlank()) data.put("tp", type)
    if (date != null) data.put("ca", DateHelper.formatMongoIsoDate(date))
    request(buildRequest("dialog/dialog", "list", "POST", data), JResDialogArray::class.java, success, failure)
}
