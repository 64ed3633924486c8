/*
 * Builds a JSON search request from optional paging, keyword, sort, location, extra-property and
 * filter inputs. It posts the result as a string body to the same search url that postSearch uses.
 * Only inputs that are present and non-blank become properties. The request is then queued with
 * the same listener, retry, tag and cache handling as the other request functions. When offline,
 * only a no-network event is posted.
 */
package ir.welveto.app.net.requests

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BFilter
import ir.welveto.app.models.response.JResSearchFeedItem
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.ErrorListener
import ir.welveto.app.request.JsonStringRequest
import ir.welveto.app.request.SuccessListener
import ir.welveto.app.util.logLongMessage

fun ApiContext.postSearchFeed(
    page: Int,
    keyword: String?,
    limit: Int?,
    sort: String?,
    extraProperty: Pair<String, String>?,
    filters: List<BFilter>?,
    location: Pair<Double, Double>?,
    success: (JResponse<JResSearchFeedItem>) -> Unit,
    failure: (JResponse<JResSearchFeedItem>) -> Unit
) {
    val body = JsonObject()
    body.apply {
        // tp is always 1 and pg is sent as a number, while lm below is added as a string: page=2
        // and limit=20 give {"tp":1,"pg":2,"lm":"20"}.
        addProperty("tp", 1)
        addProperty("pg", page)
        // The pair's first value goes under lt and its second under ln, so both are added or
        // neither is.
        location?.let { lct ->
            addProperty("lt", lct.first)
            addProperty("ln", lct.second)
        }
        if (!keyword.isNullOrBlank())
            addProperty("kw", keyword)
        limit?.let {
            addProperty("lm", it.toString())
        }
        if (!sort.isNullOrBlank())
            addProperty("si", sort)
        // The caller chooses the key. Because JsonObject holds one value per key, a key such as pg
        // replaces the value set above.
        extraProperty?.let {
            addProperty(it.first, it.second)
        }
        // An empty list is left out, the same as null. The TypeToken carries the List<BFilter>
        // element type so Gson serializes each filter, and asJsonArray gives the array stored
        // under filters.
        if (!filters.isNullOrEmpty())
            add(
                "filters",
                Gson().toJsonTree(filters, object : TypeToken<List<BFilter>>() {}.type)
                    .asJsonArray
            )
    }
    val url = ApiEndpoints.postSearchUrl
    // This map is always empty, but it is still passed as the params argument and shows up as {}
    // in the log line.
    val getMapParams = HashMap<String, String>()
    val popOnHide: (Int) -> Boolean = { false }
    val postBody = body.toString()

    when (NetworkStatus.isConnected(context)) {
        true -> {
            val successListener = SuccessListener(
                this, url, JResSearchFeedItem::class.java, false, success, failure, true, popOnHide
            )
            val errorListener = ErrorListener(this, url, false, failure, true, popOnHide)
            val request: Request<String> = JsonStringRequest(
                this, postBody, getMapParams, Request.Method.POST, url,
                JResSearchFeedItem::class.java, false,
                success, failure, true, popOnHide,
                Request.Method.POST, url, successListener, errorListener
            )
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            request.setTag(tag)
            // drop pending requests with this tag and any cached responses before queueing
            val requestQueue = queue
            if (tag != null)
                requestQueue.cancelAll(tag)
            requestQueue.cache.clear()
            requestQueue.add(request)
            val message = "dev-request-stringRequest ----> " + url + "*" + getMapParams + postBody
            if (ApiEndpoints.isLogEnabled())
                logLongMessage("app-rest-api::" + ApiContext::class.java.simpleName, message)
        }
        else ->
            EventBusPoster.showNoNetwork()
    }
}
