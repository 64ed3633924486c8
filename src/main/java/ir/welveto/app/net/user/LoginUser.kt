package ir.welveto.app.net.user

import com.android.volley.Request
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BBusinessUserRegister
import ir.welveto.app.models.body.BLoginBody
import ir.welveto.app.models.response.JResLogin
import ir.welveto.app.request.ApiContext

/**
 * Sends the login request.
 *
 * @param verificationCode the verification code entered by the user
 * @param register nullable, register data sent in the request body
 * @param brandUniqueKey nullable, sent in the request body
 * @param success and failure are callback function that take [JResponse] in a generic way and return nothing
 * @return no explicit return value
 */
fun ApiContext.login(verificationCode: String, register: BBusinessUserRegister?, brandUniqueKey: String?, success: (JResponse<JResLogin>) -> Unit, failure: (JResponse<JResLogin>) -> Unit) {
    var body: String? = null
    var params: HashMap<String, String>? = null
    // if both register and brandUniqueKey are null, the code is sent as a parameter,
    // otherwise a BLoginBody is sent as a json request body.
    // only one of body and params is set, the other one stays null.
    if (register == null && brandUniqueKey == null) params = hashMapOf("cd" to verificationCode)
    else (GsonBuilder()
        .create()
        .toJsonTree(BLoginBody(verificationCode, register, brandUniqueKey)) as JsonObject)
        .let {
            // A null register or brandUniqueKey still reaches BLoginBody; the default Gson built
            // here leaves null fields out of the JSON.
            body = it.toString()
        }
    val url = ApiEndpoints.authLoginUrl
    // Only codes 1101, 1102 and 1103 answer true; every other code answers false.
    val popOnHide: (Int) -> Boolean = { it in arrayOf(JResponse.AUTH_MANY_ATTEMPTS_CODE, JResponse.AUTH_TIMED_OUT_CODE, JResponse.AUTH_BLOCKED_CODE) }
    // Unlike logout and the merchant calls, no trailing int argument is passed after
    // popOnHide.
    internalRequest(
        body,
        params,
        Request.Method.POST,
        url,
        JResLogin::class.java,
        false,
        success,
        failure,
        true,
        popOnHide
    )
}
