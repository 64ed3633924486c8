/*
 * Creates a new empty MutableLiveData of ApiResult<Any>; SessionViewModel uses it lazily for
 * endLive.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult

internal object EndLiveDataFactory : () -> MutableLiveData<ApiResult<Any>> {
    override fun invoke() = MutableLiveData<ApiResult<Any>>()
}
