package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.t
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BAuthKnock
import ir.welveto.app.models.body.BBusinessUserRegister
import ir.welveto.app.models.response.JResLogin
import ir.welveto.app.net.user.KnockUser
import ir.welveto.app.net.user.LoginUser
import ir.welveto.app.net.user.LogoutUser
import ir.welveto.app.net.user.SayCodeUser
import ir.welveto.app.request.ApiContext

class AuthViewModel(application: Application) {
    private var application = application
    /**
     * Each holder is built on first access by its factory object; lazy's default mode synchronizes
     * that first creation.
     */
    val knockLive: t<JResponse<JKnock>> by lazy(KnockLiveDataFactory)
    val loginLive: t<JResponse<JResLogin>> by lazy(LoginLiveDataFactory)
    val flagLive: t<Boolean> by lazy(FlagLiveDataFactory)
    val responseLive: t<JResponse<Any>> by lazy(ResponseLiveDataFactory)

    fun loginWithCode(verificationCode: String, regBody: BBusinessUserRegister?, aid: String?) {
        // This changes the caller's own regBody, so sb stays true after the call. A null regBody
        // skips it.
        regBody?.sb = true
        // A failed login reaches loginLive as null, so observers must read null as failure.
        LoginUser.sendLogin(
            ApiContext(application),
            verificationCode,
            regBody,
            aid,
            { loginLive.o(it) },
            { loginLive.o(null) }
        )
    }

    fun knock(mobile: String, regBody: BBusinessUserRegister? = null) {
        val aKnock = BAuthKnock(mobile, regBody)
        KnockUser.sendKnock(
            ApiContext(application),
            aKnock,
            { knockLive.o(it) },
            { knockLive.o(null) }
        )
    }

    fun checkRegistration() {
        LogoutUser.sendLogout(
            ApiContext(application),
            { flagLive.o(true) },
            { flagLive.o(false) }
        )
    }

    fun fetchUserInfo() {
        SayCodeUser.sendSayCode(
            ApiContext(application),
            { responseLive.o(it) },
            { responseLive.o(null) }
        )
    }
}
