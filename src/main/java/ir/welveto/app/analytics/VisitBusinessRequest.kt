/*
 * Records a business visit by posting the business id as the form parameter "bi". When offline it
 * returns early with a no-network event. Otherwise it builds the listeners and the request with
 * showError false and allows one 10-second attempt. It then cancels earlier requests under the
 * same tag, empties the queue cache and enqueues.
 */
package ir.welveto.app.analytics

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

/**
 * success and failure are each passed twice, once into the inner listeners and once into the
 * request. Neither runs when the offline check returns early.
 */
fun ApiContext.visitBusiness(
    businessId: String,
    success: ((JResponse<Any>) -> Unit),
    failure: ((JResponse<Any>) -> Unit)
) {

    // Only form parameters are sent, there is no raw body
    val requestBody: String? = null

    val params = HashMap<String, String>()
    // For example, businessId "17" gives the map {bi=17}. It is sent as a parameter because
    // requestBody stays null.
    params["bi"] = businessId

    val url = ApiEndpoints.getVisitBusinessUrl()

    // Returns before any listener or request exists, so an offline visit is not queued for later.
    if (!NetworkStatus.networkUtils.isOnline(context)) {
        EventBusPoster.showNoNetwork()
        return
    }

    val innerSuccess: SuccessListener<Any> =
        SuccessListener(
            context = this,
            url = url,
            successClazz = Any::class.java,
            success = success,
            failure = failure,
            showError = false,
            silent = false,
            popOnHide = AlwaysTrue
        )

    val innerError: ErrorListener<Any> =
        ErrorListener(
            context = this,
            url = url,
            error = failure,
            showError = false,
            silent = false,
            popOnHide = AlwaysTrue
        )

    val request =
        JsonStringRequest(
            context = this,
            requestBody = requestBody,
            params = params,
            methodType = Request.Method.POST,
            url = url,
            successClazz = Any::class.java,
            success = success,
            failure = failure,
            showError = false,
            silent = false,
            popOnHide = AlwaysTrue,
            requestMethod = Request.Method.POST,
            requestUrl = url,
            innerSuccessListener = innerSuccess,
            innerErrorListener = innerError
        )

    // Timeout 10000 ms and 0 retries, so a failed visit call is made only once.
    request.retryPolicy = DefaultRetryPolicy(
        10000,
        0,
        1.0f
    )

    // The tag comes from the ApiContext, so the cancelAll that follows can also drop other pending
    // requests that share it.
    request.tag = tag
    // Drop any pending request that carries the same tag
    tag?.let { queue.cancelAll(it) }
    // Empties the whole queue cache, not just this URL's entry.
    queue.cache.clear()
    queue.add(request)

    if (ApiEndpoints.isDebugLogging()) {
        // Since requestBody is null, the elvis adds nothing and the message ends with the params
        // map.
        val messageReq = "sam-request-stringRequest ----> $url*$params${requestBody ?: ""}"
        logLongMessage(
            tag = "acme-rest-api::${ApiContext::class.java.simpleName}",
            message = messageReq
        )
    }

}
