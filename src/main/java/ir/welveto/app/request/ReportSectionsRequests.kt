/*
 * Loads report sections for a numeric report type and an optional section key. It posts them as
 * form fields and routes the parsed `JResReportSection` to `success` or `failure`. The request and
 * both listeners share a predicate that is true only for 400, 401 and 5xx. The call is retried
 * once. When the device has no connection, only the no-network event is posted.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResReportSection
import ir.welveto.app.util.logLongMessage

internal fun ApiContext.getReportSections(reportType: Int, section: String?, success: (JResponse<JResReportSection>) -> Unit, failure: (JResponse<JResReportSection>) -> Unit) {
    val url = ApiEndpoints.reportSectionsUrl
    val params: HashMap<String, String> = hashMapOf()
    // The report type goes out as decimal text, for example `reportType = 2` becomes `ft=2`.
    params["ft"] = reportType.toString()
    // `pr` is added only for a non-null, non-blank section. With `section = null`, the map is just
    // `{ft=2}`.
    if (section != null && !section.isBlank()) params["pr"] = section

    if (NetworkStatus.NetworkUtils.isConnected(context)) {
        val request = JsonStringRequest(
                this,
                null,
                params,
                Request.Method.POST,
                url,
                JResReportSection::class.java,
                false,
                success,
                failure,
                showError = true,
                popOnHide = { statusCode ->  statusCode in 500..599 || statusCode == 400 || statusCode == 401 },
                successListener = SuccessListener(this, url, JResReportSection::class.java, false, success, failure, true, { statusCode -> statusCode in 500..599 || statusCode == 400 || statusCode == 401 }),
                errorListener = ErrorListener(this, url, false, failure, true, { statusCode -> statusCode in 500..599 || statusCode == 400 || statusCode == 401 }))

        // A 10 s first attempt and one retry whose timeout doubles to 20 s under the 1.0
        // multiplier.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        request.tag = this.tag
        queue.apply {
            // Stops all requests with this context's tag before this one is queued. When the tag
            // is null, nothing is cancelled.
            this@getReportSections.tag?.let { cancelAll(it) }
            cache.clear()
            add(request)
        }
        if (ApiEndpoints.isLogEnabled()) logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, "jordan-request-stringRequest ----> $url*$params")
    } else EventBusPoster.showNoNetwork()
}
