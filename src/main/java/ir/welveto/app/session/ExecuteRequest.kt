package ir.welveto.app.session

import com.android.volley.Request
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext

/**
 * The session calls post their params form-encoded through the shared request path.
 */
fun <T> ApiContext.executeRequest(
    params: Map<String, String?>,
    url: String,
    responseClass: Class<T>,
    silent: Boolean,
    success: (JResponse<T>) -> Unit,
    failure: (JResponse<T>) -> Unit,
    showError: Boolean,
    codeMapper: (Int) -> Boolean = { false }
) = internalRequest(null, params, Request.Method.POST, url, responseClass, silent, success, failure, showError, codeMapper)
