/*
 * Looks up the address of a map point by sending the LatLng's latitude and longitude as the form
 * fields "lt" and "ln" in a POST to regionAddressUrl. The reply is parsed as JResRegionAddress.
 * The success listener, error listener and request all share the same callbacks and
 * RegionPopOnHide, the file-private predicate declared at the end. Without network, only the
 * no-network event fires.
 */
package ir.welveto.app.request.region

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResRegionAddress
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.regionAddress(
    latLng: LatLng,
    success: (JResponse<JResRegionAddress>) -> Unit,
    failure: (JResponse<JResRegionAddress>) -> Unit
) {
    // Double.toString gives a plain decimal for most values, so 35.7 becomes "35.7". Values below
    // 0.001 in magnitude come out in exponent form, so 0.0001 becomes "1.0E-4".
    val p = hashMapOf(
        "lt" to latLng.latitude.toString(),
        "ln" to latLng.longitude.toString()
    )
    val url = ApiEndpoints.regionAddressUrl
    val popOnHide = RegionPopOnHide

    if (!NetworkStatus.NetworkUtils.isNetworkAvailable(context)) EventBusPoster.showNoNetwork()
    else {
        val sres = SuccessListener(
            this, url, JResRegionAddress::class.java,
            false, success, failure, true, popOnHide
        )
        val errorl = ErrorListener(this, url, false, failure, true, popOnHide)

        val st = JsonStringRequest(
            this, null, p,
            Request.Method.POST, url, JResRegionAddress::class.java,
            false, success, failure, true, popOnHide,
            Request.Method.POST, url, sres, errorl
        )
        val socketTimeout = 10000
        val policy = DefaultRetryPolicy(socketTimeout, 1, 1f)
        st.retryPolicy = policy
        st.tag = tag
        tag?.also { queue.cancelAll(it) }

        // Clearing the cache here empties it for every request that uses this shared queue, not
        // only for this one.
        queue.cache.clear()
        queue.add(st)
        if (ApiEndpoints.isDebugMode()) logLongMessage(
            "acme-rest-api::" + ApiContext::class.java.simpleName,
            "dana-request-stringRequest ----> $url*$p"
        )
    }
}

/**
 * Returns false for every response code, so the error dialog never closes the screen.
 */
private object RegionPopOnHide : (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean = false
}
