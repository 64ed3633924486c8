/*
 * Posts a BPay body, serialized to JSON, to the basket inquiry endpoint and hands the
 * JResBasketInquiry-typed response to success or failure via requestByPOST.
 */
package ir.welveto.app.payment.api

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BPay
import ir.welveto.app.models.response.JResBasketInquiry
import ir.welveto.app.request.ApiContext

fun ApiContext.basketInquiry(
    body: BPay,
    success: (JResponse<JResBasketInquiry>) -> Unit,
    failure: (JResponse<JResBasketInquiry>) -> Unit
) {
    // The cast throws ClassCastException if the body does not serialize to a JSON object.
    val json = GsonBuilder().create().toJsonTree(body) as JsonObject
    val url = ApiEndpoints.shopBasketInquiryUrl
    val params: HashMap<String, String> = hashMapOf()
    val popOnHide: (Int) -> Boolean = { s -> false }
    requestByPOST(url, JResBasketInquiry::class.java, json, params, popOnHide, false, success, failure, true)
}
