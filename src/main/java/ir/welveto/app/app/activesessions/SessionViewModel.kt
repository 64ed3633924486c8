/*
 * Wraps the repository for the fragment: it exposes the repository's three LiveData streams for
 * active sessions, end-all results and single-session results, and forwards each call to the
 * matching repository method. None of the calls return anything; results reach observers only
 * through those streams.
 */
package ir.welveto.app.app.activesessions

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.base.KoinViewModel
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResActiveSession
import ir.welveto.app.viewmodel.SessionViewModel as SessionRepository

class SessionViewModel(sessionRepository: SessionRepository) : KoinViewModel() {

    private val sessionRepository: SessionRepository? = sessionRepository

    var sessionsLiveData: MutableLiveData<ApiResult<JResActiveSession>>? = sessionRepository.activeLive
        private set
    var terminateAllLiveData: MutableLiveData<ApiResult<Any>>? = sessionRepository.endLive
        private set
    var removeSessionLiveData: MutableLiveData<ApiResult<Any>>? = sessionRepository.startLive
        private set


    /**
     * The fragment passes page numbers starting at 1.
     */
    fun fetchSessions(page: Int, size: Int) {
        sessionRepository?.loadActiveSessions(page, size)
    }

    fun terminateAll() {
        sessionRepository?.endAllSessions()
    }

    fun removeSession(sessionId: String) {
        sessionRepository?.endSession(sessionId)
    }
}
