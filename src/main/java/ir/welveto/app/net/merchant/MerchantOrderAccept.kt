/*
 * Posts one order id to the merchant accept endpoint via internalRequest, passing the outcome to
 * success or failure with an untyped Any payload.
 */
package ir.welveto.app.net.merchant

import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext

/**
 * Sends the merchant order accept request.
 */
fun ApiContext.merchantOrderAccept(
    orderId: String,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    val params: HashMap<String, String> = hashMapOf("orderId" to orderId)
    val url = ApiEndpoints.merchantOrderAcceptUrl
    // Returns true for any Int, whatever code it receives.
    val popOnHide: (Int) -> Boolean = { true }
    internalRequest(
        null,
        params,
        Request.Method.POST,
        url,
        Any::class.java,
        false,
        success,
        failure,
        true,
        popOnHide,
        1
    )
}
