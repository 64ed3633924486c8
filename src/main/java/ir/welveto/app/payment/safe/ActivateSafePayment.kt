/*
 * Sends a POST that activates safe payment with the holder's alias, card number and national code.
 * Nothing is sent when NetworkStatus reports no connection; the no-network event is posted and
 * neither callback runs. Otherwise a success listener and an error listener are built, handed with
 * the same url, body type and callbacks to one JsonStringRequest, and the request gets a retry
 * policy and tag before it is queued.
 */
package ir.welveto.app.payment.safe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RetryPolicy
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

@Suppress("LocalVariableName")
fun ApiContext.activateSafePayment(
    alias: String,
    cardNumber: String,
    nationalCode: String,
    success: (JResponse<Any>) -> Unit,
    failure: (JResponse<Any>) -> Unit
) {
    // The alias argument goes out under the key fullName.
    val params = hashMapOf(
        "fullName" to alias,
        "nationalCode" to nationalCode,
        "cardNumber" to cardNumber
    )

    val url = ApiEndpoints.safePaymentActivateUrl
    val useCache: Boolean = false
    // Volley waits 10000 ms, retries once, and with multiplier 1.0 the retry's timeout grows by
    // 10000 × 1.0 to 20000 ms.
    val retryPolicy: RetryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
    // code predicate handed to the listeners; rejects every code
    val alwaysFalse: (Int) -> Boolean = { false }

    if (!NetworkStatus.isConnected(context)) {
        EventBusPoster.showNoNetwork()
    } else {

        // use custom parsing parsing to extract data
        val listener = SuccessListener(this, url,
            Any::class.java, useCache, success, failure, true, alwaysFalse)
        // Response.ErrorListener **************************************
        val errorListener = ErrorListener(this, url, useCache, failure, true,
            alwaysFalse)

        val request = JsonStringRequest(
            this, null,
            params, Request.Method.POST, url,
            Any::class.java, useCache, success, failure, true, alwaysFalse,
            Request.Method.POST, url, listener, errorListener
        )

        // set retry policy
        request.setRetryPolicy(retryPolicy)

        // request tag
        request.setTag(tag)

        // cancel pending requests with this tag, clear the cache and enqueue
        queue.apply {
            // cancelAll does not accept a null tag, hence the check; cancelling before add keeps
            // the new request out of the cancelled set.
            if (tag != null) cancelAll(tag!!)
            // This empties the whole queue cache, not just this url's entry.
            cache.clear()
            add(request)
            val msg =
                "jordan-request-stringRequest ----> $url*${params ?: ""}"
            // The message is built either way, but written only when logging is enabled.
            if (ApiEndpoints.isLoggingEnabled) {
                logLongMessage("app-rest-api::${ApiContext::class.java.simpleName}", msg)
            }
        }
    }
}
