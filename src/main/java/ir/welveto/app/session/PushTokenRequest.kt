/*
 * Sends the given push token under key pt to the push-token endpoint, and passes the untyped Any
 * response to success or failure.
 */
package ir.welveto.app.session

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext

fun ApiContext.setPushToken(pushToken: String, success: (JResponse<Any>) -> Unit, failure: (JResponse<Any>) -> Unit) {
    val params: HashMap<String, String?> = hashMapOf("pt" to pushToken)

    val url = ApiEndpoints.sessionPushTokenUrl

    executeRequest(params, url, Any::class.java, false, success, failure, true)
}
