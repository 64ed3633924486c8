package ir.welveto.app.request.social

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSocialPostList
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.socialPostList(
        socialConnectId: String,
        pg: String?,
        nu: String?,
        success: (JResponse<JResSocialPostList>) -> Unit,
        failure: (JResponse<JResSocialPostList>) -> Unit) {
    val body: String? = null
    val params = HashMap<String, String?>().apply {
        this["sc"] = socialConnectId
        // Null or blank values leave the key out: pg = " " sends no "pg" at all, so the request
        // carries no page.
        if (!pg.isNullOrBlank())
            this["pg"] = pg
        if (!nu.isNullOrBlank())
            this["nu"] = nu
    }
    // Only on the first page does the error dialog close the screen
    val popOnHide: (Int) -> Boolean = {
        pg.isNullOrBlank() || pg == "1"
    }
    val url = ApiEndpoints.socialPostListUrl
    // Offline: no request is made and neither callback runs.
    if (!NetworkStatus.networkUtils.isNetworkAvailable(this.context)) {
        EventBusPoster.showNoNetwork()
        return
    }
    // The popOnHide lambda ignores its Int argument: pg = null, blank or "1" gives true, and pg = "2"
    // gives false.
    val listener = SuccessListener(
            apiContext = this,
            url = url,
            type = JResSocialPostList::class.java,
            silent = false,
            success = success,
            failure = failure,
            showError = true,
            popOnHide = popOnHide)
    val errorListener = ErrorListener(
            apiContext = this,
            url = url,
            silent = false,
            failure = failure,
            showError = true,
            popOnHide = popOnHide)
    val queue = queue
    val stringRequest = JsonStringRequest(
            apiContext = this,
            body = body,
            params = params,
            method_ = Request.Method.POST,
            url = url,
            responseType = JResSocialPostList::class.java,
            silent = false,
            failure = failure,
            success = success,
            showError = true,
            popOnHide = popOnHide,
            method = Request.Method.POST,
            realUrl = url,
            listener = listener,
            errorListener = errorListener
    )
    // Up to two attempts, 10 s then 20 s, for every page; the pg-based popOnHide does not change
    // this policy.
    stringRequest.setRetryPolicy(DefaultRetryPolicy(10 * 1000, 1, 1f))
    stringRequest.setTag(tag)
    // Cancel pending requests with the same tag and clear the cache before enqueueing
    if (tag != null) {
        // Must precede add so the new page request is not cancelled by its own tag.
        queue.cancelAll(tag)
    }
    // Clears the whole queue cache, not only post-list entries.
    queue.cache.clear()
    queue.add(stringRequest)
    val msg = "jdoe-request-stringRequest ----> $url*$params"
    if (ApiEndpoints.isDebugLogEnabled())
        logLongMessage("acme-rest-api::${ApiContext::class.java.simpleName}", msg)
}
