/*
 * Creates an empty MutableLiveData for session-start responses, the lazy initializer of
 * SessionViewModel's private sessionStartResultLive.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSessionStart

internal object SessionStartResultLiveDataFactory : () -> MutableLiveData<JResponse<JResSessionStart>> {
    override fun invoke() = MutableLiveData<JResponse<JResSessionStart>>()
}
