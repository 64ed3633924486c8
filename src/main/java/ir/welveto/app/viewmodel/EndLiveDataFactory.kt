package ir.welveto.app.viewmodel

import androidx.lifecycle.t
import ir.welveto.app.helpers.resource.ApiResult

/**
 * Builds a new holder for endLive; lazy calls it only once.
 */
internal object EndLiveDataFactory : () -> t<ApiResult<Any>> {
    override fun invoke() = t<ApiResult<Any>>()
}
