/*
 * Lists, ends and registers push tokens for sessions and reports progress through ApiResult
 * LiveData. Every method except sendPushToken first posts Loading. It then creates an ApiContext
 * and posts Success with the response or Error built from the callback's err. The holders are
 * created lazily from their factory objects, so each instance starts with empty, unset values.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResActiveSession
import ir.welveto.app.models.response.JResSessionStart
import ir.welveto.app.request.ApiContext
import ir.welveto.app.session.activeSessions
import ir.welveto.app.session.setPushToken
import ir.welveto.app.session.terminateAllSession
import ir.welveto.app.session.terminateSession

class SessionViewModel(application: Application) {
    private var application = application
    private val sessionStartResultLive: MutableLiveData<JResponse<JResSessionStart>> by lazy(SessionStartResultLiveDataFactory)
    val startLive: MutableLiveData<ApiResult<Any>> by lazy(StartLiveDataFactory)
    val endLive: MutableLiveData<ApiResult<Any>> by lazy(EndLiveDataFactory)
    val activeLive: MutableLiveData<ApiResult<JResActiveSession>> by lazy(ActiveSessionLiveDataFactory)

    /**
     * load a page of the active sessions and post the result to activeLive
     */
    fun loadActiveSessions(offset: Int, limit: Int) {
        // Loading is set before the request starts. setValue must run on the main thread, so both
        // callbacks must also be delivered there.
        activeLive.setValue(ApiResult.Loading())
        val context = ApiContext(application)
        context.activeSessions(
            offset,
            limit,
            { response -> activeLive.setValue(ApiResult.Success(response)) },
            { err -> activeLive.setValue(ApiResult.Error(err.code, err.message, err.tag)) }
        )
    }

    /**
     * send push token to the server, the response is ignored
     */
    fun sendPushToken(pushToken: String) {
        val context = ApiContext(application)
        // No LiveData is touched here, so callers cannot observe whether the token upload
        // succeeded or failed.
        context.setPushToken(
            pushToken,
            IgnorePushTokenSuccess,
            IgnorePushTokenFailure
        )
    }

    /**
     * terminate all sessions
     */
    fun endAllSessions() {
        endLive.setValue(ApiResult.Loading())
        val context = ApiContext(application)
        // Unlike the other error paths, this Error carries only code and message, leaving out
        // err.tag.
        context.terminateAllSession(
            { response -> endLive.setValue(ApiResult.Success(response)) },
            { err -> endLive.setValue(ApiResult.Error(err.code, err.message)) }
        )
    }

    /**
     * terminate session with provided sessionID
     */
    fun endSession(sessionID: String) {
        // Both Loading and the final result of this call go to startLive, so observers of endLive
        // see nothing from it.
        startLive.setValue(ApiResult.Loading())
        // The sessionID is given to the ApiContext constructor as well as to terminateSession.
        val awContext = ApiContext(application, sessionID)
        awContext.terminateSession(
            sessionID,
            { response -> startLive.setValue(ApiResult.Success(response)) },
            { err -> startLive.setValue(ApiResult.Error(err.code, err.message, err.tag)) })
    }
}
