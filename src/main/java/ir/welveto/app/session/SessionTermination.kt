/*
 * Ends sessions through executeRequest: terminateAllSession sends no parameters, and
 * terminateSession sends one session id under key id. Both parse the reply as Any.
 */
package ir.welveto.app.session

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext

fun ApiContext.terminateAllSession(success: (JResponse<Any>) -> Unit, failure: (JResponse<Any>) -> Unit) {
    val url = ApiEndpoints.sessionTerminateAllUrl

    val params: HashMap<String, String?> = hashMapOf()

    // An extra lambda returning false is passed here and in terminateSession, unlike the other
    // session calls.
    executeRequest(params, url, Any::class.java, false, success, failure, true, { false })
}

fun ApiContext.terminateSession(sessionId: String, success: (JResponse<Any>) -> Unit, failure: (JResponse<Any>) -> Unit) {
    val params: HashMap<String, String?> = hashMapOf(
            "id" to sessionId
    )


    val url = ApiEndpoints.sessionTerminateUrl

    executeRequest(params, url, Any::class.java, false, success, failure, true, { false })

}
