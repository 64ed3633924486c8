package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BSendEvent
import ir.welveto.app.models.view.SeenFeed
import ir.welveto.app.request.ApiContext
import ir.welveto.app.analytics.SeenFeedsRequest
import ir.welveto.app.analytics.SelectFeedsRequest
import ir.welveto.app.analytics.SendEventRequest
import ir.welveto.app.analytics.SendScreenRequest
import ir.welveto.app.analytics.VisitBusinessRequest

/**
 * Each request sets Loading on its LiveData, then Success or Error from the callback. Values are
 * assigned directly, so calls and callbacks must run on the main thread.
 */
class EventService(private val application: Application) {
    private val feedApi = ApiContext(application)
    val feedViewResult by lazy { MutableLiveData<ApiResult<Any>>() }
    val businessResult by lazy { MutableLiveData<ApiResult<Any>>() }
    val screenResult by lazy { MutableLiveData<ApiResult<Any>>() }
    val eventResult by lazy { MutableLiveData<ApiResult<Any>>() }
    fun markFeedViewed(feedId: String, ordinal: Int) {
        // Loading is published before the request starts, so observers can show progress until a
        // callback replaces it.
        feedViewResult.value = ApiResult.Loading()
        SelectFeedsRequest.selectFeeds(feedApi, feedId, ordinal, onSuccess = {
            feedViewResult.value = ApiResult.Success(it)
        }, onFailure = {
            feedViewResult.value = ApiResult.Error(it.code, it.message)
        })
    }

    fun sendEvent(requestBody: BSendEvent) {
        eventResult.value = ApiResult.Loading()
        SendEventRequest.sendEvent(feedApi, requestBody, onSuccess = {
            eventResult.value = ApiResult.Success(it)
        }, onFailure = {
            eventResult.value = ApiResult.Error(it.code, it.message)
        })
    }

    fun trackScreen(screenName: String) {
        screenResult.value = ApiResult.Loading()
        SendScreenRequest.sendScreen(feedApi, screenName, onSuccess = {
            screenResult.value = ApiResult.Success(it)
        }, onFailure = {
            screenResult.value = ApiResult.Error(it.code, it.message)
        })
    }

    fun sendSeenFeeds(seenFeeds: ArrayList<SeenFeed>) {
        // Shares feedViewResult with markFeedViewed, so an observer of that LiveData sees the
        // results of both calls, and the latest write wins.
        feedViewResult.value = ApiResult.Loading()
        SeenFeedsRequest.seenFeeds(feedApi, seenFeeds, onSuccess = {
            feedViewResult.value = ApiResult.Success(it)
        }, onFailure = {
            feedViewResult.value = ApiResult.Error(it.code, it.message)
        })
    }

    fun trackBusiness(businessId: String) {
        businessResult.value = ApiResult.Loading()
        VisitBusinessRequest.visitBusiness(feedApi, businessId, onSuccess = {
            businessResult.value = ApiResult.Success(it)
        }, onFailure = {
            businessResult.value = ApiResult.Error(it.code, it.message)
        })
    }

}
