/*
 * Requests one page of bookmarked feed items as a form POST and parses the reply as JResFeedItem.
 * "ft" is fixed at "0" and the page number goes as decimal text under "pg", so page 3 sends "3".
 * Without a network it only posts the no-network event and invokes no callback. Otherwise it tags
 * the request, cancels earlier same-tag requests, clears the cache and enqueues with one retry,
 * logging in test mode.
 */
package ir.welveto.app.net.requests

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResFeedItem
import ir.welveto.app.request.AlwaysTrue
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.bookmarkList(page: Int, success: (JResponse<JResFeedItem>) -> Unit, failure: (JResponse<JResFeedItem>) -> Unit) {
	val params = hashMapOf<String, String>().apply {
		put("ft", 0.toString())
		put("pg", page.toString())
	}
	val url = ApiEndpoints.bookmarkListUrl

	if (!NetworkStatus.isNetworkAvailable(context)) {
		EventBusPoster.showNoNetwork()

	} else {
		// AlwaysTrue takes the place here of the false-returning lambda that other requests pass.
		val onSuccessListener = SuccessListener(this, url, JResFeedItem::class.java, false, success, failure, true, AlwaysTrue)
		val onErrorListener = ErrorListener(this, url, false, failure, true, AlwaysTrue)
		val stringRequest = JsonStringRequest(this, null, params, Request.Method.POST, url, JResFeedItem::class.java, false, success, failure,
				true, AlwaysTrue, Request.Method.POST, url,
				listener = onSuccessListener, errorListener = onErrorListener)

		// With 1 retry and multiplier 1.0, Volley gives the second attempt 10000 + 10000 = 20000
		// ms.
		stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))

		stringRequest.setTag(tag)
		// This runs before add, so it cancels only earlier requests with the same tag and never
		// this one. A null tag skips cancelling.
		tag?.let { queue.cancelAll(it) }
		queue.cache.clear()
		queue.add(stringRequest)

		if (ApiEndpoints.isTestMode) {
			val message = "robin-request-stringRequest ----> $url*$params"
			logLongMessage("acme-rest-api::" + ApiContext::class.java.simpleName, message)
		}
	}

}
