/*
 * Posts an order id to the merchant order get endpoint and has internalRequest parse the reply as
 * JResSellInfo for the callbacks.
 */
package ir.welveto.app.net.merchant

import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSellInfo
import ir.welveto.app.request.ApiContext

/**
 * Fetches the info of a merchant order.
 */
fun ApiContext.merchantOrderInfo(
    orderId: String,
    success: (JResponse<JResSellInfo>) -> Unit,
    failure: (JResponse<JResSellInfo>) -> Unit
) {
    // The id goes only in params under "orderId"; the body argument passed below is null.
    val params: HashMap<String, String> = hashMapOf("orderId" to orderId)
    val url = ApiEndpoints.merchantOrderGetUrl
    val popOnHide: (Int) -> Boolean = { true }
    internalRequest(
        null,
        params,
        Request.Method.POST,
        url,
        JResSellInfo::class.java,
        false,
        success,
        failure,
        true,
        popOnHide,
        1
    )
}
