/*
 * Builds the feed query from optional filters, POSTs it as form params and parses the answer as
 * JResFeedItem. Each filter is added only when present: a non-null date, non-empty service and
 * request ids, a caller label, an extra key/value pair, and a location given either as a city id
 * or as coordinates. Offline, only the no-network event fires. Otherwise the request is tagged,
 * older same-tag requests are cancelled, the cache is cleared and the request is enqueued with one
 * retry.
 */
package ir.welveto.app.net.requests

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.response.JResFeedItem
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage
import java.util.Date

fun ApiContext.feedItems(date: Date?, serviceId: String, requestId: String, data: LocationData?, extraParam: Pair<String, String?>?,
                         callFrom: String?, success: (JResponse<JResFeedItem>) -> Unit, failure: (JResponse<JResFeedItem>) -> Unit) {

	val params = hashMapOf<String, String>().apply {
		if (date != null) {
			// The date is sent as the text produced by DateHelper.formatMongoIsoDate.
			put("pa", DateHelper.formatMongoIsoDate(date))
		}
		if (serviceId.isNotEmpty()) {
			put("si", serviceId)
		}
		if (requestId.isNotEmpty()) {
			put("ri", requestId)
		}
		if (callFrom != null) {
			put("callFrom", callFrom)
		}
		// This is skipped when the pair or its value is null. Because HashMap.put overwrites, a
		// key equal to one set above replaces that value, and the location keys below can replace
		// it in turn.
		extraParam?.second?.let {
			put(extraParam.first, it)
		}
		// The city id is sent only when there is no region. With a region, or when data has no
		// city, coordinates are sent if latLng exists. For example, region null with city and
		// latLng both set sends only "ct", and a null data sends no location key.
		if (data?.region == null && data?.city != null) {
			put("ct", data.city.id.toString())
		} else if (data?.latLng != null) {
			// Coordinates go as Double.toString text, so a latitude of 35.7 becomes "35.7".
			put("lt", data.latLng.latitude.toString())
			put("ln", data.latLng.longitude.toString())
		}
	}
	val url = ApiEndpoints.feedItemsUrl
	// Returns false for any code, the same as in the other single-item requests.
	val ignoreErrorCode: (Int) -> Boolean = { false }
	if (!NetworkStatus.isNetworkAvailable(context)) {
		EventBusPoster.showNoNetwork()

	} else {
		val onSuccessListener = SuccessListener(this, url, JResFeedItem::class.java, false, success, failure, true, ignoreErrorCode)
		val onErrorListener = ErrorListener(this, url, false, failure, true, ignoreErrorCode)
		val stringRequest = JsonStringRequest(this, null, params, Request.Method.POST, url, JResFeedItem::class.java, false, success, failure,
				true, ignoreErrorCode, Request.Method.POST, url,
				listener = onSuccessListener, errorListener = onErrorListener)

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
