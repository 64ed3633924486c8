package ir.welveto.app.request

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder

/**
 * Holds the Android context and tag shared by every request built from this object. The tag lets a
 * new request cancel in-flight ones with the same tag.
 */
open class ApiContext(
    val context: Context? = null,
    val tag: String? = null
) {

    /**
     * Created lazily on first read of queue and reused after that, so all requests from one
     * ApiContext share a single Volley queue.
     */
    private var queueField: RequestQueue? = null

    val queue: RequestQueue
        get() {
            if (this.queueField == null) {
                this.queueField = Volley.newRequestQueue(WeakReference(context).get())
            }
            return this.queueField!!
        }

    fun encodeValue(s: String): String {
        return try {
            // UTF-8 is a charset every JVM must support, so the catch only satisfies the checked
            // exception.
            URLEncoder.encode(s, "UTF-8")
        } catch (ex: UnsupportedEncodingException) {
            throw UnsupportedOperationException(ex)
        }
    }

    /**
     * Joins encoded pairs with "&", e.g. {q="a b"} gives "q=a+b". HashMap iteration order is not
     * fixed, so pair order can vary. An empty map gives "".
     */
    fun buildQueryString(map: HashMap<String, String>): String {
        val sb = StringBuilder()
        map.forEach {
            if (sb.isNotEmpty())
                sb.append("&")

            val entryKey = encodeValue(it.key)
            val entryValue = encodeValue(it.value)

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

}
