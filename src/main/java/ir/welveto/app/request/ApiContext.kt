/*
 * Holds the Context and optional tag shared by every request extension and owns one lazily built
 * Volley RequestQueue per instance. internalRequest runs the steps each request file writes out by
 * hand: network check, a request wired to SuccessListener and ErrorListener, retry policy, cancel
 * by tag, cache clear, enqueue and debug log. requestByPOST and executeRequest only fill in its
 * arguments.
 */
package ir.welveto.app.request

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.gson.JsonObject
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JResponse
import ir.welveto.app.util.logLongMessage
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder

open class ApiContext(
    val context: Context? = null,
    val tag: String? = null
) {

    /**
     * Stays null until the first read of queue creates the queue.
     */
    private var queueField: RequestQueue? = null

    val queue: RequestQueue
        get() {
            // The queue is built once from context and then reused, so cancelAll by tag only
            // reaches requests added through this same instance.
            if (this.queueField == null) {
                this.queueField = Volley.newRequestQueue(WeakReference(context).get())
            }
            return this.queueField!!
        }

    /**
     * Encodes as UTF-8 form data, so "a b&c" becomes "a+b%26c". The checked encoding exception is
     * rethrown unchecked.
     */
    fun encodeValue(s: String): String {
        return try {
            URLEncoder.encode(s, "UTF-8")
        } catch (ex: UnsupportedEncodingException) {
            throw UnsupportedOperationException(ex)
        }
    }

    /**
     * Joins encoded key=value pairs with & in the map's iteration order and uses toString for
     * values, so a null value is sent as "null". For example, pg=2 and kw="a b" give
     * "pg=2&kw=a+b", and an empty map gives "".
     */
    fun buildQueryString(map: Map<String, *>): String {
        val sb = StringBuilder()
        map.forEach {
            if (sb.isNotEmpty())
                sb.append("&")

            val entryKey = encodeValue(it.key)
            val entryValue = encodeValue(it.value.toString())

            sb.append(
                String.format(
                    "%s=%s",
                    entryKey,
                    entryValue
                )
            )
        }
        return sb.toString()
    }

    /**
     * Queues a string request built like the request files build theirs; retries is Volley's retry
     * count. Offline, only the no-network event fires.
     */
    fun <T> internalRequest(
        body: String?, params: Map<String, *>?, method: Int, url: String, responseClass: Class<T>, silent: Boolean,
        success: (JResponse<T>) -> Unit, failure: (JResponse<T>) -> Unit, showError: Boolean,
        codeMapper: (Int) -> Boolean, retries: Int = 0
    ) {
        if (!NetworkStatus.isNetworkAvailable(context)) {
            EventBusPoster.showNoNetwork()
            return
        }
        // method and url are passed twice, once as the request's own and once as the requester
        // method and url.
        val request = JsonStringRequest(
            this, body, params, method, url, responseClass, silent, success, failure, showError, codeMapper, method, url,
            SuccessListener(this, url, responseClass, silent, success, failure, showError, codeMapper),
            ErrorListener(this, url, silent, failure, showError, codeMapper)
        )
        // retries defaults to 0 here, so callers of requestByPOST and executeRequest get a single
        // 10000 ms attempt, while the request files allow one retry.
        request.setRetryPolicy(DefaultRetryPolicy(10000, retries, 1.0f))
        request.setTag(tag)
        tag?.let { queue.cancelAll(it) }
        queue.cache.clear()
        queue.add(request)
        if (ApiEndpoints.isDebugMode())
            logLongMessage("rest-api::" + ApiContext::class.java.simpleName, "request ----> $url*$params${body ?: ""}")
    }

    /**
     * json is sent as its string form in the body. A null json leaves the body null, so only
     * params go out.
     */
    fun <T> requestByPOST(
        url: String, responseClass: Class<T>, json: JsonObject?, params: Map<String, *>?, codeMapper: (Int) -> Boolean,
        silent: Boolean, success: (JResponse<T>) -> Unit, failure: (JResponse<T>) -> Unit, showError: Boolean
    ) = internalRequest(json?.toString(), params, Request.Method.POST, url, responseClass, silent, success, failure, showError, codeMapper)

    /**
     * Sends params with no body. Unless a codeMapper is given, every code maps to false.
     */
    fun <T> executeRequest(
        params: Map<String, *>?, url: String, responseClass: Class<T>, silent: Boolean, success: (JResponse<T>) -> Unit,
        failure: (JResponse<T>) -> Unit, showError: Boolean, codeMapper: (Int) -> Boolean = { false }
    ) = internalRequest(null, params, Request.Method.POST, url, responseClass, silent, success, failure, showError, codeMapper)

}
