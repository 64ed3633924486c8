/*
 * Posts an empty parameter map to the say-code endpoint, passing the untyped reply to the
 * callbacks.
 */
package ir.welveto.app.net.user

import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext

/**
 * Sends the say-code request.
 */
fun ApiContext.sayCode(success: (JResponse<Any>) -> Unit, failure: (JResponse<Any>) -> Unit) {
    val url = ApiEndpoints.authSayCodeUrl
    val params = HashMap<String, String>()
    val popOnHide: (Int) -> Boolean = { false }
    // Unlike logout, no trailing int argument follows popOnHide here.
    internalRequest(null, params, Request.Method.POST, url, Any::class.java, false, success, failure, true, popOnHide)
}
