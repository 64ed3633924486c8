/*
 * Sends edits to an existing post: an EditPost is turned into a Gson tree, its JSON string is
 * POSTed as the raw body, and the answer is parsed as JResPost. The flow matches the create
 * request except that Volley may retry once. Offline, only the no-network event is posted and
 * neither callback runs.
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
import ir.welveto.app.models.response.JResPost
import ir.welveto.app.models.view.EditPost
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.editPost(editPost: EditPost, success: (JResponse<JResPost>) -> Unit, failure: (JResponse<JResPost>) -> Unit) {
	val body = GsonBuilder().create().toJsonTree(editPost) as JsonObject

	val url = ApiEndpoints.postEditUrl
	val ignoreErrorCode: (Int) -> Boolean = { false }

	if (!NetworkStatus.isNetworkAvailable(context)) {
		EventBusPoster.showNoNetwork()
	} else {
		val onSuccessListener = SuccessListener(this, url, JResPost::class.java, false, success, failure, true, ignoreErrorCode)
		val onErrorListener = ErrorListener(this, url, false, failure, true, ignoreErrorCode)
		// The body text goes in the second argument and the form params are null, the reverse of
		// the form-based requests.
		val stringRequest = JsonStringRequest(this, body.toString(), null, Request.Method.POST, url, JResPost::class.java, false, success, failure,
				true, ignoreErrorCode, Request.Method.POST, url,
				listener = onSuccessListener, errorListener = onErrorListener)

		// One retry: with multiplier 1.0 the retry waits up to 20000 ms, so a slow failure can
		// take 10000 + 20000 = 30000 ms before the error listener hears of it.
		stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))

		stringRequest.setTag(tag)
		tag?.let { queue.cancelAll(it) }
		// Empties every cached response in the shared queue, not only this URL's.
		queue.cache.clear()
		queue.add(stringRequest)

		if (ApiEndpoints.isTestMode) {
			val message = "robin-request-stringRequest ----> $url*$body"
			logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, message)
		}
	}

}
