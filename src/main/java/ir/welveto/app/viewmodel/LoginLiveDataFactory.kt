/*
 * Creates an empty MutableLiveData for login responses; AuthViewModel.loginLive is built from it
 * on first access.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResLogin

internal object LoginLiveDataFactory : () -> MutableLiveData<JResponse<JResLogin>> {
    override fun invoke() = MutableLiveData<JResponse<JResLogin>>()
}
