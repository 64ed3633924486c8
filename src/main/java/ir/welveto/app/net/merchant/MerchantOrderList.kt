/*
 * Requests one page of merchant orders filtered by type, parsing the reply as an array of JSell.
 */
package ir.welveto.app.net.merchant

import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.user.JSell
import ir.welveto.app.request.ApiContext

/**
 * Fetches one page of the merchant orders of the given type.
 */
fun ApiContext.merchantOrderList(
    page: Int,
    type: String,
    success: (JResponse<Array<JSell>>) -> Unit,
    failure: (JResponse<Array<JSell>>) -> Unit
) {
    // The page number is sent as a decimal string under "pg" and the type under "tp"; for page 2,
    // "pg" maps to "2".
    val params: HashMap<String, String> = hashMapOf("pg" to "$page")
    params["tp"] = type
    val url = ApiEndpoints.merchantOrderListUrl
    val popOnHide: (Int) -> Boolean = { false }
    internalRequest(
        null,
        params,
        Request.Method.POST,
        url,
        Array<JSell>::class.java,
        false,
        success,
        failure,
        true,
        popOnHide,
        1
    )
}
