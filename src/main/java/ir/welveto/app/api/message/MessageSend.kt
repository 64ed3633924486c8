/*
 * Builds one chat message and sends it to the "send" action of "dialog/message", parsing the reply
 * as JResDialog. Only the optional fields that are set are added to the body.
 */
package ir.welveto.app.api.message

import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.response.JResDialog
import ir.welveto.app.socket.SocketManager
import org.json.JSONObject

fun SocketManager.sendMessage(
    dialogId: String,
    text: String?,
    location: LocationData?,
    type: Int,
    replyMessageId: String,
    postId: String?,
    success: ((JResponse<JResDialog>) -> Unit),
    failure: ((JResponse<JResDialog>) -> Unit)
) {
    val data = JSONObject()
    data.put("di", dialogId)
    data.put("tp", type)
    // Null or blank text leaves out "tx", so a message carrying only a location or a post has no
    // text key.
    if (!text.isNullOrBlank()) data.put("tx", text)
    // a post message carries the post id as "pi"; any other message may carry a reply target instead
    if (!postId.isNullOrBlank() && type == JMessage.TYPE_POST) data.put("pi", postId)
    else if (replyMessageId.isNotBlank()) data.put("rt", replyMessageId)
    // The latitude and longitude are sent as two separate numbers, under "lt" and "ln".
    if (location != null) {
        data.put("lt", location.latLng.latitude)
        data.put("ln", location.latLng.longitude)
    }
    // Unlike the other calls shown, this one passes a trailing true to request.
    request(buildRequest("dialog/message", "send", "POST", data), JResDialog::class.java, success, failure, true)
}
