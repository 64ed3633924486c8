/*
 * Fetches active sessions: pg and lm go as decimal strings, and executeRequest routes the
 * JResActiveSession response to success or failure.
 */
package ir.welveto.app.session

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResActiveSession
import ir.welveto.app.request.ApiContext

fun ApiContext.activeSessions(pg: Int, lm: Int, success: (JResponse<JResActiveSession>) -> Unit, failure: (JResponse<JResActiveSession>) -> Unit) {
    val url = ApiEndpoints.sessionActivesUrl

    // No range check is made, so zero or negative values are sent as they are.
    val params: HashMap<String, String?> = hashMapOf(
            "pg" to pg.toString(),
            "lm" to lm.toString()
    )

    executeRequest(params, url, JResActiveSession::class.java, false, success, failure, true)

}
