/*
 * Posts an empty request to the merchant order prepare endpoint and passes the reply, parsed as
 * JResOrderPrepare, to success or failure.
 */
package ir.welveto.app.net.merchant

import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResOrderPrepare
import ir.welveto.app.request.ApiContext

/**
 * Sends the merchant order prepare request.
 */
fun ApiContext.merchantOrderPrepare(
    success: (JResponse<JResOrderPrepare>) -> Unit,
    failure: (JResponse<JResOrderPrepare>) -> Unit
) {
    val url = ApiEndpoints.merchantOrderPrepareUrl
    // An empty map, not null, is passed as params since the call takes no arguments; the body is
    // null.
    val params = HashMap<String, String>()
    val popOnHide: (Int) -> Boolean = { false }
    internalRequest(
        null,
        params,
        Request.Method.POST,
        url,
        JResOrderPrepare::class.java,
        false,
        success,
        failure,
        true,
        popOnHide,
        1
    )
}
