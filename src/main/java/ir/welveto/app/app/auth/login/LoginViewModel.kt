/*
 * Drives the login screen's request for a code: it resets the shared app state when created and
 * sends knock requests through the auth repository. Results come back on the repository's knock
 * LiveData, which is exposed as knockLiveData.
 */
package ir.welveto.app.app.auth.login

import android.app.Application

import androidx.lifecycle.MutableLiveData

import ir.welveto.app.MyApplication
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.AppStateHolder
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse
import ir.welveto.app.viewmodel.AuthViewModel as AuthRepository

class LoginViewModel(private val appContext: Application) : BaseViewModel(appContext) {

    private val appPreferences: AppStateHolder = (appContext as MyApplication).dictionary
    private var authRepository: AuthRepository?

    val knockLiveData: MutableLiveData<JResponse<JKnock>>?
    var canRequest: Boolean = true

    init {
        initPreferences()
        authRepository = AuthRepository(appContext)
        // Throws at construction if the repository has no knock LiveData.
        knockLiveData = authRepository?.knockLive!!
    }

    private fun initPreferences() {
        appPreferences.reset()
    }

    fun requestCode(mobile: String) {
        canRequest = false
        authRepository?.knock(mobile)
    }
}
