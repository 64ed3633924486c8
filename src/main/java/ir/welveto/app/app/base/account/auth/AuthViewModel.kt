/*
 * Backs the code-verification step by wrapping the auth repository and the user repository. Its
 * login, knock and generic LiveData come directly from the repository, so results of verifyCode,
 * resendCode and requestCodeCall come back on them. Session saving is passed on to AppRepository.
 */
package ir.welveto.app.app.base.account.auth

import android.app.Application

import androidx.lifecycle.MutableLiveData

import ir.welveto.app.MyApplication
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.AppStateHolder
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.JUser
import ir.welveto.app.models.response.JResLogin
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.AuthViewModel as AuthRepository

class AuthViewModel(
    application: Application,
    authRepo: AuthRepository,
    userRepo: AppRepository
) : BaseViewModel(application) {

    private val authRepository: AuthRepository? = authRepo
    private val userRepository: AppRepository? = userRepo

    val appPreferences: AppStateHolder = (application as MyApplication).dictionary

    /**
     * Both assertions throw during construction if the repository lacks the matching LiveData.
     */
    val loginLiveData: MutableLiveData<JResponse<JResLogin>> = authRepository?.loginLive!!
    val knockLiveData: MutableLiveData<JResponse<JKnock>> = authRepository?.knockLive!!
    val genericLiveData: MutableLiveData<JResponse<Any>>? = authRepository?.responseLive

    var needsProfile: Boolean = false
    var codeSent: Boolean = false
    var forceUpdate: Boolean = false

    fun saveSession(token: String, user: JUser?, mainBusiness: JBusiness?, business: JBusiness?) {
        userRepository?.saveSession(token, user, mainBusiness, business)
    }

    fun verifyCode(verificationCode: String) {
        // A code is sent when no code has been sent or when registration data exists. For example,
        // with codeSent true and registration null, nothing is sent.
        if (!codeSent || appPreferences.registration != null) {
            authRepository?.loginWithCode(
                verificationCode,
                appPreferences.registration,
                appPreferences.description
            )
        }
    }

    fun resendCode() {
        // Re-sends the knock request using the token saved by the login screen, or an empty string
        // if none was saved.
        authRepository?.knock(appPreferences.token ?: "")
    }

    fun requestCodeCall() {
        authRepository?.sayCode()
    }
}
