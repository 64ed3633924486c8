/*
 * Submits a basket by posting a BBuy body as JSON to the basket submit endpoint, with the reply
 * parsed as JResBasketSubmit and routed to success or failure by requestByPOST.
 */
package ir.welveto.app.payment.api

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BBuy
import ir.welveto.app.models.response.JResBasketSubmit
import ir.welveto.app.request.ApiContext

fun ApiContext.submitBasket(
        body: BBuy,
        success: (JResponse<JResBasketSubmit>) -> Unit,
        failure: (JResponse<JResBasketSubmit>) -> Unit
) {
    val json = GsonBuilder().create().toJsonTree(body) as JsonObject
    val url = ApiEndpoints.shopBasketSubmitUrl
    val params: HashMap<String, String> = hashMapOf()
    // Gives false for any code it receives.
    val popOnHide: (Int) -> Boolean = { s -> false }
    requestByPOST(url, JResBasketSubmit::class.java, json, params, popOnHide, false, success, failure, true)
}
