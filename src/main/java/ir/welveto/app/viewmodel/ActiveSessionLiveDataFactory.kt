/*
 * Supplies a fresh, empty MutableLiveData for active-session ApiResults, used as a lazy
 * initializer by SessionViewModel.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResActiveSession

internal object ActiveSessionLiveDataFactory : () -> MutableLiveData<ApiResult<JResActiveSession>> {
    override fun invoke() = MutableLiveData<ApiResult<JResActiveSession>>()
}
