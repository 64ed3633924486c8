/*
 * Maps a JApiCall's method name to a Volley method constant, ignoring case, and falls back to GET
 * for unrecognised names.
 */
package ir.welveto.app.models

import com.android.volley.Request
import java.util.Locale

fun JApiCall.toVolleyRequestMethod():Int = when(method.lowercase(Locale.ENGLISH)){
    "get"->Request.Method.GET
    "post"->Request.Method.POST
    "put"->Request.Method.PUT
    "delete"->Request.Method.DELETE
    else-> Request.Method.GET
}
