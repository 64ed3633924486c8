/*
 * Keeps the crash reporter's user id matched to the repository's current user: refresh re-reads
 * the user and then sets the id, using an empty string when there is no user.
 */
package ir.welveto.app.helpers

import com.google.firebase.crashlytics.FirebaseCrashlytics
import ir.welveto.app.models.JUser
import ir.welveto.app.viewmodel.AppRepository

class CrashlyticsUserHelper(userRepository: AppRepository) {
    private val userRepository: AppRepository = userRepository
    /**
     * Read at construction and read again on each refresh.
     */
    private var currentUser: JUser? = userRepository.currentUser

    private fun updateCrashlyticsUser() {
        FirebaseCrashlytics.getInstance().setUserId(currentUser?.id ?: "")
    }

    fun refresh(){
        currentUser = userRepository.currentUser
        updateCrashlyticsUser()
    }

}
