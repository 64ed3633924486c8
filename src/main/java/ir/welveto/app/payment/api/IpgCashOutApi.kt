/*
 * Requests an IPG withdrawal, sending amount as a string parameter instead of a JSON body.
 */
package ir.welveto.app.payment.api

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext

fun ApiContext.ipgCashOut(
    amount: String,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    val params = hashMapOf("amount" to amount)
    val url = ApiEndpoints.shopIpgWithdrawUrl
    val popOnHide: (Int) -> Boolean = { s -> false }
    // The reply is typed as Any, not a specific model.
    requestByPOST(url, Any::class.java, null, params, popOnHide, false, success, failure, true)
}
