/*
 * Sends an IPG activation request: a BIpgActivation body is turned into a JSON object and posted
 * to the activate endpoint, and the JResIpgActivation reply goes to success or failure.
 */
package ir.welveto.app.payment.api

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BIpgActivation
import ir.welveto.app.models.response.JResIpgActivation
import ir.welveto.app.request.ApiContext

fun ApiContext.ipgActivate(
    body: BIpgActivation,
    success: (JResponse<JResIpgActivation>) -> Unit,
    failure: (JResponse<JResIpgActivation>) -> Unit
) {
    // Throws ClassCastException if the serialized body is not a JSON object.
    val json = GsonBuilder().create().toJsonTree(body) as JsonObject
    val url = ApiEndpoints.shopIpgActivateUrl
    val params: HashMap<String, String> = hashMapOf()
    // Constant false, so no code makes the error dialog close the screen.
    val popOnHide: (Int) -> Boolean = { s -> false }
    requestByPOST(url, JResIpgActivation::class.java, json, params, popOnHide, false, success, failure, true)
}
