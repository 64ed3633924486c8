/*
 * Posts an empty parameter map to the logout endpoint, reporting the untyped reply through success
 * or failure.
 */
package ir.welveto.app.net.user

import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext

/**
 * Sends the logout request.
 */
fun ApiContext.logout(success: (JResponse<Any>) -> Unit, failure: (JResponse<Any>) -> Unit) {
    val url = ApiEndpoints.authLogoutUrl
    val params = HashMap<String, String>()
    // Returns false for any Int it receives.
    val popOnHide: (Int) -> Boolean = { false }
    internalRequest(null, params, Request.Method.POST, url, Any::class.java, false, success, failure, true, popOnHide, 1)
}
