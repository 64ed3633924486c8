/*
 * Builds a sparse search form from optional arguments and posts it to the business search
 * endpoint, returning JResSearchResult through the callbacks. Each argument becomes a short form
 * key only when it carries a usable value, so null or unset arguments never appear as fields. The
 * sending steps match the other request files, except that codeMapper answers false for every
 * code.
 */
package ir.welveto.app.request

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.Gson
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BFilter
import ir.welveto.app.models.response.JResSearchResult
import ir.welveto.app.util.logLongMessage

fun ApiContext.businessSearch(
    hasMenu: Boolean? = null,
    page: Int? = null,
    limit: Int? = null,
    parentId: String? = null,
    keyword: String? = null,
    hasPhoto: Boolean? = false,
    regionId: String? = null,
    latitude: Double? = null,
    longitude: Double? = null,
    zoom: Double? = null,
    distance: Float? = null,
    serviceId: String? = null,
    serviceIdCode: String? = null,
    filters: List<BFilter>? = null,
    success: (JResponse<JResSearchResult>) -> Unit,
    failure: (JResponse<JResSearchResult>) -> Unit
) {
    // As an example, page=2, keyword="  " and hasPhoto=true with everything else unset give the
    // form {pg=2, pv=true}.
    val body = hashMapOf<String, String>()

    // Only true adds the field, and it is sent as "1". Both false and null leave mn out.
    hasMenu?.takeIf { it }?.let { body["mn"] = "1" }
    page?.let { body["pg"] = it.toString() }
    limit?.let { body["lm"] = it.toString() }
    // Blank keywords such as "  " are dropped. parentId and regionId below only drop the empty
    // string, so "  " would still be sent for them.
    keyword
        ?.takeIf { it.isNotBlank() }
        ?.let { body["kw"] = it }
    // Unlike mn, a true hasPhoto is sent as the text "true".
    hasPhoto?.takeIf { it }?.let { body["pv"] = it.toString() }
    parentId?.takeIf { it.isNotEmpty() }?.let { body["pi"] = it }
    regionId?.takeIf { it.isNotEmpty() }?.let { body["ri"] = it }
    // Coordinates, zoom and distance use Kotlin's toString, so 35.7 gives "35.7" and a distance of
    // 12f gives "12.0".
    latitude?.let { body["lt"] = it.toString() }
    longitude?.let { body["ln"] = it.toString() }
    zoom?.let {
        body["zm"] = it.toString()
    }
    distance?.let {
        body["dn"] = it.toString()
    }
    // si takes precedence over sidc. The let returns Unit, which is non-null, so the elvis branch
    // runs only when serviceId is null or blank.
    serviceId?.takeIf { it.isNotBlank() }?.let {
        body["si"] = it
    } ?: serviceIdCode?.takeIf { it.isNotBlank() }?.let {
        body["sidc"] = it
    }

    // The whole filter list goes into one field as JSON text produced by Gson.
    filters?.takeIf { it.isNotEmpty() }?.let {
        body["filters"] = Gson().toJsonTree(it).toString()
    }

    val url = ApiEndpoints.businessSearchUrl
    val codeMapper = { _: Int -> false }
    if (!NetworkStatus.networkUtils.isNetworkAvailable(this.context))
        EventBusPoster.showNoNetwork()
    else {
        JsonStringRequest(
            requester = this,
            headers = null,
            params = body,
            method = Request.Method.POST,
            url = url,
            errorClass = JResSearchResult::class.java,
            silent = false,
            successCallback = success,
            failureCallback = failure,
            showError = true,
            codeMapper = codeMapper,
            requesterMethod = Request.Method.POST,
            requesterUrl = url,
            listener = SuccessListener(
                requester = this,
                url = url,
                responseClass = JResSearchResult::class.java,
                silent = false,
                successCallback = success,
                failureCallback = failure,
                showError = true,
                codeMapper = codeMapper
            ),
            errorListener = ErrorListener(
                requester = this,
                url = url,
                silent = false,
                failureCallback = failure,
                showError = true,
                codeMapper = codeMapper
            )
        ).apply {
            this.setRetryPolicy(
                DefaultRetryPolicy(
                    10000,
                    1,
                    1f
                )
            )
            this.setTag(this@businessSearch.tag)
            val queue = this@businessSearch.queue
            if (this@businessSearch.tag != null)
                queue.cancelAll(this@businessSearch.tag)
            queue.cache.clear()
            queue.add(this)
            val msg = "jdoe-request-stringRequest ----> " + url + "*" + body
            if (ApiEndpoints.isDebugBuild())
                logLongMessage("demoapp-rest-api::" + ApiContext::class.java.simpleName, msg)
        }
    }
}
