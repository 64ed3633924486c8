/*
 * Loads JResIpgMine data through a POST with no JSON body and no parameters.
 */
package ir.welveto.app.payment.api

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResIpgMine
import ir.welveto.app.request.ApiContext

fun ApiContext.ipgMine(
    success: (JResponse<JResIpgMine>) -> Unit,
    failure: (JResponse<JResIpgMine>) -> Unit
) {
    val url = ApiEndpoints.shopIpgMineUrl
    val params: HashMap<String, String> = hashMapOf()
    // Unlike the other calls in these files, this returns true for every code it receives.
    val popOnHide: (Int) -> Boolean = { s -> true }
    requestByPOST(url, JResIpgMine::class.java, null, params, popOnHide, false, success, failure, true)
}
