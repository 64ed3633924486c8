/*
 * Creates an empty MutableLiveData for knock responses, used as the lazy initializer of
 * AuthViewModel.knockLive.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse

internal object KnockLiveDataFactory : () -> MutableLiveData<JResponse<JKnock>> {
    override fun invoke() = MutableLiveData<JResponse<JKnock>>()
}
