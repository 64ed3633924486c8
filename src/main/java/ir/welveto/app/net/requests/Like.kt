/*
 * Likes or unlikes one item by POSTing its field type and id as form params, choosing the like or
 * unlike URL from the flag. The reply is parsed as Any. Offline, the call only posts the
 * no-network event and runs neither callback. Online, it builds listeners and a JsonStringRequest,
 * cancels earlier requests sharing the tag, clears the cache and enqueues without retries.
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

fun ApiContext.like(like: Boolean, fieldType: Int, id: String, success: (JResponse<Any>) -> Unit, failure: (JResponse<Any>) -> Unit) {

	val params = hashMapOf<String, String>().apply {
		// Unlike Bookmark, "ft" comes from the caller and is sent as decimal text, so 2 becomes
		// "2".
		put("ft", fieldType.toString())
		put("fi", id)
	}
	val url = if (like) ApiEndpoints.likeUrl else ApiEndpoints.unlikeUrl
	val ignoreErrorCode: (Int) -> Boolean = { false }

	if (!NetworkStatus.isNetworkAvailable(context)) {
		EventBusPoster.showNoNetwork()
	} else {
		val onSuccessListener = SuccessListener(this, url, Any::class.java, false, success, failure, true, ignoreErrorCode)
		val onErrorListener = ErrorListener(this, url, false, failure, true, ignoreErrorCode)
		val stringRequest = JsonStringRequest(this, null, params, Request.Method.POST, url, Any::class.java, false, success, failure,
				true, ignoreErrorCode, Request.Method.POST, url,
				listener = onSuccessListener, errorListener = onErrorListener)

		// With 0 retries there is a single 10000 ms attempt, and on timeout the error listener is
		// called.
		stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 0, 1.0f))

		stringRequest.setTag(tag)
		tag?.let { queue.cancelAll(it) }
		queue.cache.clear()
		queue.add(stringRequest)

		if (ApiEndpoints.isTestMode) {
			val message = "robin-request-stringRequest ----> $url*$params"
			logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, message)
		}
	}
}
