/*
 * Posts a BPay body as JSON to the basket pay endpoint, the same body type the inquiry uses, with
 * the response parsed as JResBuyPayment for success or failure.
 */
package ir.welveto.app.payment.api

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BPay
import ir.welveto.app.models.response.JResBuyPayment
import ir.welveto.app.request.ApiContext

fun ApiContext.basketPay(
    body: BPay,
    success: (JResponse<JResBuyPayment>) -> Unit,
    failure: (JResponse<JResBuyPayment>) -> Unit
) {
    val json = GsonBuilder().create().toJsonTree(body) as JsonObject
    val url = ApiEndpoints.shopBasketPayUrl
    // No extra parameters are sent, so all data travels in the JSON body.
    val params: HashMap<String, String> = hashMapOf()
    // Never closes the screen with the error dialog, whatever code arrives.
    val popOnHide: (Int) -> Boolean = { s -> false }
    requestByPOST(url, JResBuyPayment::class.java, json, params, popOnHide, false, success, failure, true)
}
