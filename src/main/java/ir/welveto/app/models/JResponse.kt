/*
 * Wraps a server reply as a numeric code, an optional message, a typed result and an optional tag,
 * and names known codes. Two helpers build replies locally: one for a failed connection and one
 * for a success without a result.
 */
package ir.welveto.app.models

import android.content.Context
import ir.welveto.app.R
import ir.welveto.app.util.getDynamicString

data class JResponse<T>(var code:Int, var message:String?, var result:T?, var tag:String? = null)
{
    companion object
    {
        // 0 means success, and the other constants name specific failure codes.
        const val SUCCESS_CODE = 0
        const val AUTH_MANY_ATTEMPTS_CODE = 1101
        const val AUTH_TIMED_OUT_CODE = 1102
        const val AUTH_BLOCKED_CODE = 1103
        const val INVALID_TOKEN = 1004
        const val PAYMENT_CODE = 1600

        const val POST_NOT_FOUND = 1230
        const val BUSINESS_NOT_FOUND = 1310

        // Returns code -1 with the localized connection-error text. With a null context, or a null
        // lookup, the message is an empty string, so it is never null.
        fun <T> serverDown(context:Context?): JResponse<T>
        {
            return JResponse(-1,
                    if (context == null) "" else getDynamicString(context, R.string.err_connection)?:"",
                    null, null)
        }

        // A success (SUCCESS_CODE) with an optional message and a null result.
        fun <T> done(s:String = ""):JResponse<T>{
            return JResponse(SUCCESS_CODE,
                    s,
                    null,
                    null)
        }
    }
}
