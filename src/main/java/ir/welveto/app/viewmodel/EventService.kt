/*
 * Sends analytics and feed-tracking calls through one ApiContext and reports each call's progress
 * through a LiveData. Every method first sets its LiveData to Loading, then the success or failure
 * callback replaces it with Success or Error. Error keeps only the failure's code and message.
 * Assigning LiveData.value is only allowed on the main thread, so these methods must be called
 * from it. markFeedViewed and sendSeenFeeds both report through feedViewResult, so an observer of
 * it cannot tell which call a state belongs to.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BSendEvent
import ir.welveto.app.models.view.SeenFeed
import ir.welveto.app.request.ApiContext
import ir.welveto.app.analytics.seenFeeds
import ir.welveto.app.analytics.selectFeeds
import ir.welveto.app.analytics.sendEvent
import ir.welveto.app.analytics.sendScreen
import ir.welveto.app.analytics.visitBusiness

class EventService(private val application: Application) {
    private val feedApi = ApiContext(application)
    /**
     * Each result LiveData is created on first access, so observers and writers must go through
     * the same EventService instance to see one another's values.
     */
    val feedViewResult by lazy { MutableLiveData<ApiResult<Any>>() }
    val businessResult by lazy { MutableLiveData<ApiResult<Any>>() }
    val screenResult by lazy { MutableLiveData<ApiResult<Any>>() }
    val eventResult by lazy { MutableLiveData<ApiResult<Any>>() }
    /**
     * feedId and ordinal are passed unchanged to selectFeeds.
     */
    fun markFeedViewed(feedId: String, ordinal: Int) {
        feedViewResult.value = ApiResult.Loading()
        feedApi.selectFeeds(feedId, ordinal, success = {
            feedViewResult.value = ApiResult.Success(it)
        }, failure = {
            feedViewResult.value = ApiResult.Error(it.code, it.message)
        })
    }

    fun sendEvent(requestBody: BSendEvent) {
        eventResult.value = ApiResult.Loading()
        feedApi.sendEvent(requestBody, success = {
            eventResult.value = ApiResult.Success(it)
        }, failure = {
            eventResult.value = ApiResult.Error(it.code, it.message)
        })
    }

    fun trackScreen(screenName: String) {
        screenResult.value = ApiResult.Loading()
        feedApi.sendScreen(screenName, success = {
            screenResult.value = ApiResult.Success(it)
        }, failure = {
            screenResult.value = ApiResult.Error(it.code, it.message)
        })
    }

    fun sendSeenFeeds(seenFeeds: ArrayList<SeenFeed>) {
        // This shares feedViewResult with markFeedViewed, so when both run at once the later
        // callback's state overwrites the earlier one.
        feedViewResult.value = ApiResult.Loading()
        feedApi.seenFeeds(seenFeeds, success = {
            feedViewResult.value = ApiResult.Success(it)
        }, failure = {
            feedViewResult.value = ApiResult.Error(it.code, it.message)
        })
    }

    fun trackBusiness(businessId: String) {
        businessResult.value = ApiResult.Loading()
        feedApi.visitBusiness(businessId, success = {
            businessResult.value = ApiResult.Success(it)
        }, failure = {
            businessResult.value = ApiResult.Error(it.code, it.message)
        })
    }

}
