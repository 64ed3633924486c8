/*
 * Holds the user and business repositories for the main screen, along with the app's session
 * manager. It publishes the unread notification count through LiveData, reports the selected
 * business's news count and stores a signed-in user's data.
 */
package ir.welveto.app.app.main

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.MyApplication
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.SessionManager
import ir.welveto.app.models.response.JResUser
import ir.welveto.app.repository.BusinessRepository
import ir.welveto.app.repository.UserRepository

class MainViewModel(
    application: Application,
    userRepo: UserRepository,
    businessRepo: BusinessRepository
) : BaseViewModel() {
    var isInitialized: Boolean = false
    val userRepo: UserRepository? = userRepo
    val businessRepo: BusinessRepository = businessRepo
    /**
     * The application must be a MyApplication, or this cast throws when the view model is built.
     */
    var sessionManager: SessionManager = (application as MyApplication).sessionManager
        private set
    var notificationCount: MutableLiveData<Int> = MutableLiveData()
        private set

    fun fetchNotificationCount() {
        // postValue lets this run off the main thread. With no current business, an empty id is
        // passed.
        notificationCount.postValue(userRepo?.getNotificationCount(sessionManager.currentBusiness?.id ?: ""))
    }

    // Returns the news count of the selected business, or null when there is none
    fun getNewsCount(): Int? {
        val news = userRepo?.getSelectedBusiness()?.news ?: 0
        // For example, a news count of 3 returns 3, while a count of 0 or no selected business
        // returns null.
        return if (news > 0) userRepo?.getSelectedBusiness()?.news else null
    }

    fun clearNewsCount() {
        userRepo?.clearNews()
    }

    fun saveUser(result: JResUser) {
        userRepo?.saveUser(result.user)
        // The user's first business becomes the selected one, so the list must not be empty.
        userRepo?.saveSelectedBusiness(result.user.businesses[0])
        result.business?.let {
            userRepo?.saveBusiness(it)
        }
    }
}
