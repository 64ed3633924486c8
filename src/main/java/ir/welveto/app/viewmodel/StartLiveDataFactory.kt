/*
 * Creates an empty MutableLiveData of ApiResult<Any>, backing SessionViewModel.startLive on first
 * access.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult

internal object StartLiveDataFactory : () -> MutableLiveData<ApiResult<Any>> {
    override fun invoke() = MutableLiveData<ApiResult<Any>>()
}
