package ir.welveto.app.viewmodel

import androidx.lifecycle.t
import ir.welveto.app.helpers.resource.ApiResult

/**
 * Builds a new holder for startLive; lazy calls it only once.
 */
internal object StartLiveDataFactory : () -> t<ApiResult<Any>> {
    override fun invoke() = t<ApiResult<Any>>()
}
