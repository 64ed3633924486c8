/*
 * Creates an empty Boolean MutableLiveData, backing AuthViewModel's flagLive on first access.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData

internal object FlagLiveDataFactory : () -> MutableLiveData<Boolean> {
    override fun invoke() = MutableLiveData<Boolean>()
}
