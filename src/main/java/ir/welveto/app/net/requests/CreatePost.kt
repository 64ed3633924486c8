/*
 * Creates a post by serializing a BCreatePost with Gson into a JSON object and POSTing its string
 * form as the raw body, with no form params. The reply is parsed as JResPost. Offline, it only
 * posts the no-network event and runs neither callback. Online, it wires the success and error
 * listeners into a JsonStringRequest, cancels earlier requests under the same tag, clears the
 * cache and enqueues.
 */
package ir.welveto.app.net.requests

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BCreatePost
import ir.welveto.app.models.response.JResPost
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.createPost(createPostBody: BCreatePost, success: (JResponse<JResPost>) -> Unit, failure: (JResponse<JResPost>) -> Unit) {
	// The cast expects the body to serialize to a JSON object. The tree is built once and reused
	// for both the request body and the test-mode log.
	val body = GsonBuilder().create().toJsonTree(createPostBody) as JsonObject

	val url = ApiEndpoints.postCreateUrl
	val ignoreErrorCode: (Int) -> Boolean = { false }

	if (!NetworkStatus.isNetworkAvailable(context)) {
		EventBusPoster.showNoNetwork()

	} else {
		val onSuccessListener = SuccessListener(this, url, JResPost::class.java, false, success, failure, true, ignoreErrorCode)
		val onErrorListener = ErrorListener(this, url, false, failure, true, ignoreErrorCode)
		val stringRequest = JsonStringRequest(this, body.toString(), null, Request.Method.POST, url, JResPost::class.java, false, success, failure,
				true, ignoreErrorCode, Request.Method.POST, url,
				listener = onSuccessListener, errorListener = onErrorListener)

		// With 0 retries, a timeout is reported once and Volley does not send the post a second
		// time.
		stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 0, 1.0f))
		stringRequest.setTag(tag)
		tag?.let { queue.cancelAll(it) }
		queue.cache.clear()
		queue.add(stringRequest)

		if (ApiEndpoints.isTestMode) {
			val message = "robin-request-stringRequest ----> $url*$body"
			logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, message)
		}
	}
}
