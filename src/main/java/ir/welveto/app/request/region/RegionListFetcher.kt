/*
 * Fetches a list of regions of a given type, optionally narrowed to a parent region, by POSTing
 * form fields to regionListUrl and parsing the reply as JResRegionArray. It follows the shared
 * pattern: a network check, then a listener pair and request built from the same callbacks. The
 * request gets a 10 s timeout with one retry, earlier requests under the same tag are cancelled,
 * and the new request is queued.
 */
package ir.welveto.app.request.region

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResRegionArray
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.regionList(
    type: Int,
    parent: String?,
    success: (JResponse<JResRegionArray>) -> Unit,
    failure: (JResponse<JResRegionArray>) -> Unit
) {
    val p = hashMapOf("tp" to type.toString())
    // A null or empty parent leaves "pr" out, so type 2 with parent "" sends only tp=2. The smart
    // cast after isNullOrEmpty is what lets the String? value be stored in the map.
    if (!parent.isNullOrEmpty()) p["pr"] = parent
    val url = ApiEndpoints.regionListUrl
    val popOnHide = AlwaysTrue

    if (!NetworkStatus.NetworkUtils.isNetworkAvailable(context)) EventBusPoster.showNoNetwork()
    else {
        val sres = SuccessListener(
            this, url, JResRegionArray::class.java,
            false, success, failure, true, popOnHide
        )
        val errorl = ErrorListener(this, url, false, failure, true, popOnHide)

        val st = JsonStringRequest(
            this, null, p,
            Request.Method.POST, url, JResRegionArray::class.java,
            false, success, failure, true, popOnHide,
            Request.Method.POST, url, sres, errorl
        )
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
