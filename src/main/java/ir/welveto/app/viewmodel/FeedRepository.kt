/*
 * Fetches feed items and post lists through ApiContext request calls and publishes the results on
 * LiveData fields that screens observe. loadFeedItems splits one response into three streams: the
 * items, the sub-services and the service-tag flag. loadBusinessPosts and loadHashtagPosts both
 * write to postsLiveData. Each call builds a fresh ApiContext. The callbacks assign value
 * directly, which LiveData permits only on the main thread.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.JService
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.response.JResPostArray
import ir.welveto.app.models.JResponse
import ir.welveto.app.net.requests.feedItems
import ir.welveto.app.net.requests.postSearch
import ir.welveto.app.request.ApiContext
import java.util.Date

class FeedRepository(private val application: Application) {

    // LiveData to hold the feed items
    val feedItemsLiveData: MutableLiveData<ArrayList<JFeedItem>> by lazy {
        MutableLiveData<ArrayList<JFeedItem>>()
    }

    /**
     * Set from result.subServices on each successful feed load, and null when the response has
     * none.
     */
    val subServicesLiveData by lazy { MutableLiveData<ArrayList<JService>>() }


    /**
     * True, false or null, copied from result.serviceTagViewAvailable on each successful feed
     * load.
     */
    val serviceTagLiveData by lazy { MutableLiveData<Boolean>() }

    fun loadFeedItems(
        selectedTime: Date?,
        serviceId: String,
        requestId: String,
        position: LocationData?,
        extraParam: Pair<String, String?>?,
        callFrom: String?
    ) {
        // On success, a missing result or items list posts null. Otherwise the items are copied
        // into a new ArrayList, so three items give a three-element list. On failure only
        // feedItemsLiveData is nulled, and the sub-services and tag flag keep their earlier
        // values.
        ApiContext(application).let {
            it.feedItems(
                selectedTime,
                serviceId,
                requestId,
                position,
                extraParam,
                callFrom,
                success = { response ->
                    feedItemsLiveData.value = response.result?.items?.toCollection(ArrayList())
                    subServicesLiveData.value = response.result?.subServices
                    serviceTagLiveData.value = response.result?.serviceTagViewAvailable
                },
                failure = { errorException ->
                    feedItemsLiveData.value = null
                }
            )
        }
    }

    // LiveData for posts
    val postsLiveData: MutableLiveData<JResponse<JResPostArray>> by lazy {
        MutableLiveData<JResponse<JResPostArray>>()
    }

    // Load posts for a business profile
    fun loadBusinessPosts(
        businessId: String,
        pageNumber: Int,
        status: String? = null,
        businessIdc: String = ""
    ) {
        // The status and businessIdc defaults are forwarded to postSearch unchanged.
        ApiContext(application).let {
            // Business posts pass null for the hashtag, and loadHashtagPosts passes null for the
            // business id, so one postsLiveData serves both. A failure hands its response,
            // with no result, to postsLiveData and leaves feedItemsLiveData as it is.
            it.postSearch(
                businessId, null, pageNumber,
                status, businessIdc,
                success = { response ->
                    postsLiveData.value = response
                },
                failure = { errorException ->
                    postsLiveData.value = errorException
                }
            )
        }
    }

    // Load posts for a hashtag
    fun loadHashtagPosts(
        hashtag: String,
        pageNumber: Int
    ) {
        ApiContext(application).let {
            // Status and businessIdc are omitted here, so postSearch's own defaults apply. Each
            // page replaces the previous value instead of being appended to it, so the observer
            // must accumulate pages itself.
            it.postSearch(
                null, hashtag, pageNumber,
                success = { response ->
                    postsLiveData.value = response
                },
                failure = { errorException ->
                    postsLiveData.value = errorException
                }
            )
        }
    }
}
