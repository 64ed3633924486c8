package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.t
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResActiveSession
import ir.welveto.app.models.response.JResSessionStart
import ir.welveto.app.request.ApiContext
import ir.welveto.app.session.ActiveSessions
import ir.welveto.app.session.PushTokenRequest
import ir.welveto.app.session.SessionTermination

class SessionViewModel(application: Application) {
    private var application = application
    private val sessionStartResultLive: t<JResponse<JResSessionStart>> by lazy(SessionStartResultLiveDataFactory)
    val startLive: t<ApiResult<Any>> by lazy(StartLiveDataFactory)
    val endLive: t<ApiResult<Any>> by lazy(EndLiveDataFactory)
    val activeLive: t<ApiResult<JResActiveSession>> by lazy(ActiveSessionLiveDataFactory)

    /**
     * load a page of the active sessions and post the result to activeLive
     */
    fun loadActiveSessions(offset: Int, limit: Int) {
        // Loading is set before the request starts, so observers see it ahead of any Success or
        // Error.
        activeLive.o(ApiResult.Loading())
        val context = ApiContext(application)
        // offset and limit are forwarded as given; nothing here checks their range.
        ActiveSessions.requestActiveSessions(
            context,
            offset,
            limit,
            { response -> activeLive.o(ApiResult.Success(response)) },
            { err -> activeLive.o(ApiResult.Error(err.code, err.message, err.tag)) }
        )
    }

    /**
     * send push token to the server, the response is ignored
     */
    fun sendPushToken(pushToken: String) {
        val context = ApiContext(application)
        // Both success and failure go to no-op callbacks, so a failed token upload produces no
        // result for observers.
        PushTokenRequest.setPushToken(
            context,
            pushToken,
            IgnoreResponseA,
            IgnoreResponseB
        )
    }

    /**
     * terminate all sessions
     */
    fun endAllSessions() {
        // The Error on this path has only code and message, without err.tag.
        endLive.o(ApiResult.Loading())
        val context = ApiContext(application)
        SessionTermination.terminateAllSessions(
            context,
            { response -> endLive.o(ApiResult.Success(response)) },
            { err -> endLive.o(ApiResult.Error(err.code, err.message)) }
        )
    }

    /**
     * terminate session with provided sessionID
     */
    fun endSession(sessionID: String) {
        startLive.o(ApiResult.Loading())
        // Unlike the other calls in this class, this context is also given the sessionID.
        val awContext = ApiContext(application, sessionID)
        SessionTermination.terminateSession(
            awContext,
            sessionID,
            { response -> startLive.o(ApiResult.Success(response)) },
            { err -> startLive.o(ApiResult.Error(err.code, err.message, err.tag)) })
    }
}
