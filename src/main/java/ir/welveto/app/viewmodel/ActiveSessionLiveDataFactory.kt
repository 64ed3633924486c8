package ir.welveto.app.viewmodel

import androidx.lifecycle.t
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResActiveSession

/**
 * Builds a new holder for activeLive; lazy calls it only once.
 */
internal object ActiveSessionLiveDataFactory : () -> t<ApiResult<JResActiveSession>> {
    override fun invoke() = t<ApiResult<JResActiveSession>>()
}
