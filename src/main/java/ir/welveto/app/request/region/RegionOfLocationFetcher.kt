/*
 * Finds which region a coordinate falls in by POSTing latitude "lt", longitude "ln" and, when
 * given, a location code "lc" to regionOfLocationUrl. The reply is parsed as JResRegionOfLocation.
 * Setup and queueing repeat the pattern of the other region requests, and no request is made when
 * the network check fails.
 */
package ir.welveto.app.request.region

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResRegionOfLocation
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.regionOfLocation(
    latitude: Double,
    longitude: Double,
    locationCode: String?,
    success: (JResponse<JResRegionOfLocation>) -> Unit,
    failure: (JResponse<JResRegionOfLocation>) -> Unit
) {
    val p = hashMapOf(
        "lt" to latitude.toString(),
        "ln" to longitude.toString()
    )
    // Only null is skipped here, unlike regionList's parent check, so an empty locationCode is
    // still sent as "lc" with an empty value.
    if (locationCode != null) {
        p["lc"] = locationCode
    }
    val url = ApiEndpoints.regionOfLocationUrl
    val popOnHide = AlwaysTrue

    if (!NetworkStatus.NetworkUtils.isNetworkAvailable(context)) EventBusPoster.showNoNetwork()
    else {
        val sres = SuccessListener(
            this, url, JResRegionOfLocation::class.java,
            false, success, failure, true, popOnHide
        )
        val errorl = ErrorListener(this, url, false, failure, true, popOnHide)

        val st = JsonStringRequest(
            this, null, p,
            Request.Method.POST, url, JResRegionOfLocation::class.java,
            false, success, failure, true, popOnHide,
            Request.Method.POST, url, sres, errorl
        )
        // With one retry, the request can take two attempts of 10 s each before Volley hands an
        // error to errorl.
        val socketTimeout = 10000
        val policy = DefaultRetryPolicy(socketTimeout, 1, 1f)
        st.retryPolicy = policy
        st.tag = tag
        tag?.also { queue.cancelAll(it) }

        queue.cache.clear()
        queue.add(st)
        if (ApiEndpoints.isDebugMode()) logLongMessage(
            "acme-rest-api::" + ApiContext::class.java.simpleName,
            "dana-request-stringRequest ----> $url*$p"
        )
    }
}
