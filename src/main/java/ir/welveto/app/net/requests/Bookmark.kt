/*
 * Bookmarks or unbookmarks one item by POSTing form params, with the endpoint chosen from the
 * flag, the id under "fi" and "ft" fixed at "0". The reply is parsed as Any. If the device reports
 * no network, the call only posts the no-network event, and neither success nor failure is called.
 * Otherwise it builds Volley listeners and a JsonStringRequest. It then cancels earlier requests
 * sharing the context's tag, clears the queue cache and enqueues the new request.
 */
package ir.welveto.app.net.requests

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.bookmark(bookmark: Boolean, id: String, success: (JResponse<Any>) -> Unit, failure: (JResponse<Any>) -> Unit) {
	val params = hashMapOf<String, String>().apply {
		put("ft", "0")
		put("fi", id)
	}
	val url = if (bookmark) ApiEndpoints.bookmarkUrl else ApiEndpoints.unbookmarkUrl
	// Returns false for every code, and the same lambda is handed to both listeners and the
	// request.
	val ignoreErrorCode: (Int) -> Boolean = { false }
	if (!NetworkStatus.isNetworkAvailable(context)) {
		EventBusPoster.showNoNetwork()

	} else {
		val onSuccessListener = SuccessListener(this, url, Any::class.java, false, success, failure, true, ignoreErrorCode)
		val onErrorListener = ErrorListener(this, url, false, failure, true, ignoreErrorCode)
		val stringRequest = JsonStringRequest(this, null, params, Request.Method.POST, url, Any::class.java, false, success, failure,
				true, ignoreErrorCode, Request.Method.POST, url,
				listener = onSuccessListener, errorListener = onErrorListener)

		// A 10000 ms timeout with 0 retries, so Volley does not resend a timed-out bookmark.
		stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 0, 1.0f))

		stringRequest.setTag(tag)
		tag?.let { queue.cancelAll(it) }
		queue.cache.clear()
		queue.add(stringRequest)

		// The log runs only in test mode, after enqueueing, and joins the url and params with "*".
		if (ApiEndpoints.isTestMode) {
			val message = "robin-request-stringRequest ----> $url*$params"
			logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, message)
		}
	}

}
