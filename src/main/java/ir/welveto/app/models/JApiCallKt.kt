package ir.welveto.app.models

import com.android.volley.Request
import java.util.Locale

/**
 * Matching ignores case. Any other method falls back to GET.
 */
fun JApiCall.toVolleyRequestMethod():Int = when(method.lowercase(Locale.ENGLISH)){
    "get"->0
    "post"->1
    "put"->2
    "delete"->3
    else-> Request.Method.GET
}
