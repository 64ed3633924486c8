/*
 * Starts a session by sending fixed device facts plus optional fields through executeRequest and
 * parsing the reply as JResSessionStart. Each optional argument is added only when it is
 * non-blank, or for defaultLocation only when it is exactly true, so a missing value leaves its
 * key out rather than sending an empty string.
 */
package ir.welveto.app.session

import android.os.Build
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.getTimeZoneOffset
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSessionStart
import ir.welveto.app.request.ApiContext
import java.util.Date

fun ApiContext.sessionStart(
        deviceId: String,
        tkad: String? = null,
        tc: Int,
        lc: String? = null,
        lv: String? = null,
        defaultLocation: Boolean? = null,
        tv: String? = null,
        netType: String? = null,

        success: (JResponse<JResSessionStart>) -> Unit,
        failure: (JResponse<JResSessionStart>) -> Unit
) {
    // Brand, product and model are joined with asterisks, so A, B and C give A*B*C.
    val dn = "%s*%s*%s".format(Build.BRAND, Build.PRODUCT, Build.MODEL)

    val params: HashMap<String, String?> = hashMapOf(
            "pl" to "2",
            "bl" to 37.toString(),
            "di" to deviceId,
            "dn" to dn,
            "os" to android.os.Build.VERSION.SDK_INT.toString(),
            "tc" to tc.toString(),
            "tz" to getTimeZoneOffset(Date()).toString()
    )

    if (!tkad.isNullOrBlank()) {
        params["tkad"] = tkad
    }
    if (!lc.isNullOrBlank()) {
        params["lc"] = lc
    }
    // lv defaults to 0 only when lc was added; if both are blank, neither key is sent.
    if (!lv.isNullOrBlank()) {
        params["lv"] = lv
    } else if (lv.isNullOrBlank() && !lc.isNullOrBlank()) {
        // a location code without a version is sent with version 0
        params["lv"] = 0.toString()
    }
    if (!tv.isNullOrBlank()) {
        params["tv"] = tv
    }
    if (defaultLocation == true) {
        params["defaultLocation"] = "true"
    }
    if (!netType.isNullOrBlank()) {
        params["netType"] = netType
    }

    val url = ApiEndpoints.sessionStartUrl

    // The last flag is false, unlike the other session calls.
    executeRequest(params, url, JResSessionStart::class.java, false, success, failure, false)
}
