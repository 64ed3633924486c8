/*
 * Fetches the IPG balance with a POST that carries no JSON body and no parameters, parsing the
 * reply as JResBalance for the success or failure callback.
 */
package ir.welveto.app.payment.api

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResBalance
import ir.welveto.app.request.ApiContext

fun ApiContext.ipgBalance(
    success: (JResponse<JResBalance>) -> Unit,
    failure: (JResponse<JResBalance>) -> Unit
) {
    val url = ApiEndpoints.shopIpgBalanceUrl
    val params: HashMap<String, String> = hashMapOf()
    val popOnHide: (Int) -> Boolean = { s -> false }
    requestByPOST(url, JResBalance::class.java, null, params, popOnHide, false, success, failure, true)
}
