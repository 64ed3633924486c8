/*
 * Fetches a single post by one of two identifiers and parses the reply as JResPost. The params
 * hold at most one key. If both ids are empty, the params stay empty and the request is still
 * sent. Offline, it only posts the no-network event. Online, it enqueues a tagged POST with one
 * retry after cancelling earlier same-tag requests and clearing the cache.
 */
package ir.welveto.app.net.requests

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResPost
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.getPost(postId: String, postIdc: String, success: (JResponse<JResPost>) -> Unit, failure: (JResponse<JResPost>) -> Unit) {

	val params = hashMapOf<String, String>().apply {
		// postId takes precedence, so postIdc is read only when postId is empty; both non-empty
		// sends only "pi".
		if (postId.isNotEmpty()) {
			put("pi", postId)
		} else if (postIdc.isNotEmpty()) {
			put("idc", postIdc)
		}
	}
	val url = ApiEndpoints.postGetUrl

	if (!NetworkStatus.isNetworkAvailable(context)) {
		EventBusPoster.showNoNetwork()
	} else {
		// AlwaysTrue is passed here instead of a false-returning lambda, as in BookmarkList.
		val onSuccessListener = SuccessListener(this, url, JResPost::class.java, false, success, failure, true, AlwaysTrue)
		val onErrorListener = ErrorListener(this, url, false, failure, true, AlwaysTrue)
		val stringRequest = JsonStringRequest(this, null, params, Request.Method.POST, url, JResPost::class.java, false, success, failure,
				true, AlwaysTrue, Request.Method.POST, url,
				listener = onSuccessListener, errorListener = onErrorListener)

		// One retry at multiplier 1.0 means attempts of 10000 ms and then 20000 ms.
		stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))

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
