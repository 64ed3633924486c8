/*
 * Runs the knock, loginWithCode, logout and sayCode calls and posts each outcome to its own
 * LiveData. Each method builds a new ApiContext from the stored application, calls one network
 * extension and passes it two callbacks. The first callback posts the response, or true for
 * logout. The second posts null, or false for logout, so observers must handle null values.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BAuthKnock
import ir.welveto.app.models.body.BBusinessUserRegister
import ir.welveto.app.models.response.JResLogin
import ir.welveto.app.net.user.knockUser
import ir.welveto.app.net.user.login
import ir.welveto.app.net.user.logout
import ir.welveto.app.net.user.sayCode
import ir.welveto.app.request.ApiContext

class AuthViewModel(application: Application) {
    private var application = application
    /**
     * Each holder is built on first access by lazy with its factory object, so every AuthViewModel
     * gets its own instances.
     */
    val knockLive: MutableLiveData<JResponse<JKnock>> by lazy(KnockLiveDataFactory)
    val loginLive: MutableLiveData<JResponse<JResLogin>> by lazy(LoginLiveDataFactory)
    val flagLive: MutableLiveData<Boolean> by lazy(FlagLiveDataFactory)
    val responseLive: MutableLiveData<JResponse<Any>> by lazy(ResponseLiveDataFactory)

    fun loginWithCode(verificationCode: String, regBody: BBusinessUserRegister?, brandUniqueKey: String?) {
        // Changes the caller's registration body in place before it is sent; a null body stays
        // null and is passed on as null.
        regBody?.sb = true
        ApiContext(application).login(
            verificationCode,
            regBody,
            brandUniqueKey,
            { loginLive.setValue(it) },
            { loginLive.setValue(null) }
        )
    }

    fun knock(mobile: String, regBody: BBusinessUserRegister? = null) {
        val aKnock = BAuthKnock(mobile, regBody)
        ApiContext(application).knockUser(
            aKnock,
            { knockLive.setValue(it) },
            { knockLive.setValue(null) }
        )
    }

    fun logout() {
        ApiContext(application).logout(
            { flagLive.setValue(true) },
            { flagLive.setValue(false) }
        )
    }

    fun sayCode() {
        ApiContext(application).sayCode(
            { responseLive.setValue(it) },
            { responseLive.setValue(null) }
        )
    }
}
