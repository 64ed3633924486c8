/*
 * Creates an empty MutableLiveData<JResponse<Any>> that lazily backs AuthViewModel's responseLive.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.JResponse

internal object ResponseLiveDataFactory : () -> MutableLiveData<JResponse<Any>> {
    override fun invoke() = MutableLiveData<JResponse<Any>>()
}
