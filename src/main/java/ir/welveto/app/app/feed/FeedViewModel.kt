/*
 * Backs the feed screens. It holds the feed items and post lists and sends bookmark, like, view
 * and dialog requests to repositories fetched from Koin. A request stores the target id in
 * pendingBookmarkId or pendingLikeId. The matching toggle method later finds items by that id,
 * changes them in place, logs an analytics event, re-emits the LiveData and clears the id, so each
 * toggle should follow its request. Guests never reach the repositories and get the guest alert
 * instead. Rate updates follow the same find, change and re-emit path, keyed by business id.
 */
package ir.welveto.app.app.feed

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.bookmark.BookmarkFragment
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.createpost.SinglePostFragment
import ir.welveto.app.app.events.post.MyPostsFragment
import ir.welveto.app.app.home.HomeFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.SeenFeedTracker
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JRate
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResPostArray
import ir.welveto.app.models.util.SingleEvent
import ir.welveto.app.models.view.DialogFindCreateData
import ir.welveto.app.models.view.EToggle
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.BusinessViewModel
import ir.welveto.app.viewmodel.DialogViewModel
import ir.welveto.app.viewmodel.EventService
import ir.welveto.app.viewmodel.FeedRepository
import ir.welveto.app.viewmodel.ItemToggleRepository

open class FeedViewModel(application: Application) : BaseViewModel(application) {

    var feedItemsLive: MutableLiveData<ArrayList<JFeedItem>>? = null
    var postsLive: MutableLiveData<JResponse<JResPostArray>>? = null

    /**
     * Resolved from Koin only on first use, with no qualifier or parameters; the request methods
     * read isUserLoggedIn from it.
     */
    val authSession : AppRepository by getKoin().let { scope -> lazy<AppRepository> { scope.get(AppRepository::class, null, null) } }
    /**
     * Fetched at construction; every call through it uses a safe call, so nothing is sent when it
     * is null, and bookmarkStateLive is then null too.
     */
    private val bookmarkRepository: ir.welveto.app.viewmodel.FeedViewModel? = getKoin().get(ir.welveto.app.viewmodel.FeedViewModel::class, null, null)
    private val likeRepository : ItemToggleRepository? = getKoin().get(ItemToggleRepository::class, null, null)
    val feedRepository : FeedRepository = getKoin().get(FeedRepository::class, null, null)
    val businessRepository : BusinessViewModel = getKoin().get(BusinessViewModel::class, null, null)
    private val dialogRepository : DialogViewModel? = getKoin().get(DialogViewModel::class, null, null)
    val interactionRepository : EventService by getKoin().let { scope -> lazy<EventService> { scope.get(EventService::class, null, null) } }

    // Dialog find-or-create events, exposed from DialogViewModel
    var dialogEvent : MutableLiveData<SingleEvent<ApiResult<DialogFindCreateData>>>? = dialogRepository?.findDialogLiveData
        private set


    /**
     * Feed entries that the list toggles and rate updates search and change in place; callers may
     * replace the whole list.
     */
    var feedItems: ArrayList<JFeedItem> = ArrayList()
    var posts: ArrayList<JPost> = ArrayList()
        private set
    val seenFeedTracker = SeenFeedTracker()

    // Analytics tracker for logging user interactions
    private val eventLogger: EventTracker by lazy { EventTracker(getApplication<Application>()) }

    /**
     * Log post-related events (like, unlike, bookmark, unbookmark)
     */
    private fun trackPostAction(action: EventTracker.EventType, businessId: String, postId: String) {
        // Builds the payload from two string-resource keys mapped to the business id and post id;
        // an empty id is passed through unchanged.
        eventLogger.trackEvent(action, mapOf(
            (getApplication<Application>() as MyApplication).getString(R.string.key_event_business_id) to businessId,
            (getApplication<Application>() as MyApplication).getString(R.string.key_event_post_id) to postId
        ))
    }

    /**
     * Same LiveData object as the repository's favoriteLive, so the repository's results reach
     * observers directly.
     */
    var bookmarkStateLive : MutableLiveData<Boolean>? = bookmarkRepository?.favoriteLive
        private set
    var likeStateLive : MutableLiveData<Boolean>? = likeRepository?.toggleLiveData
        private set

    /**
     * Guests get the guest alert and nothing is stored; otherwise the id is kept so
     * toggleBookmarkInList or toggleBookmarkInPostList can find the item once the result arrives.
     */
    fun requestBookmark(isChecked: Boolean, itemId: String) {
        if (!authSession.isUserLoggedIn) {
            EventBusPoster.displayGuestAlertDialog(0)
            return
        }
        pendingBookmarkId = itemId
        bookmarkRepository?.setFavorite(isChecked, itemId)
    }

    /**
     * Returns true when the toggle was sent and false when a guest was shown the alert instead.
     */
    fun requestLike(toLike: Boolean, type: Int, itemId: String): Boolean {
        return if (authSession.isUserLoggedIn) {
            pendingLikeId = itemId
            likeRepository?.toggleItem(toLike, type, itemId)
            true
        } else {
            EventBusPoster.displayGuestAlertDialog(0)
            false
        }
    }

    /**
     * Forwards straight to the event service, which is resolved on the first call.
     */
    fun markFeedViewed(feedId : String, feedCallFrom: Int){
        interactionRepository.markFeedViewed(feedId, feedCallFrom)
    }

    // Ids of the items whose bookmark or like was last requested
    var pendingBookmarkId: String? = null
    var pendingLikeId: String? = null

    var pendingPair: Pair<String, String>? = null

    /**
     * Sets isBooked on every feed item whose post id matches the pending id and logs one book or
     * unbook event per match; with no match nothing changes, but the LiveData is still re-emitted
     * and the id cleared.
     */
    fun toggleBookmarkInList(isChecked: Boolean, shouldPostEvent: Boolean = false) {
        feedItems.forEach { item ->
            if (item.post?.id == pendingBookmarkId) {
                item.post?.isBooked = isChecked
                // Log bookmark/unbookmark event
                val eventType = if (isChecked) EventTracker.EventType.POST_BOOK else EventTracker.EventType.POST_UNBOOK
                trackPostAction(eventType, item.post?.business?.id ?: "", item.post?.id ?: "")
            }
        }
        // Setting the current value again notifies observers even though only the items inside the
        // list changed.
        feedItemsLive?.let { l -> l.setValue(l.getValue()) }
        // Reads the pending id, so when shouldPostEvent is true this needs a preceding
        // requestBookmark.
        if (shouldPostEvent) EventBusPoster.bookmarkToggled(EToggle(pendingBookmarkId!!, isChecked))
        // Cleared so a later result cannot apply to this item again.
        pendingBookmarkId = null
    }


    /**
     * Same steps as toggleBookmarkInList, but over posts and notifying postsLive.
     */
    fun toggleBookmarkInPostList(isChecked: Boolean, shouldPostEvent: Boolean = false) {
        posts.forEach { item ->
            if (item.id == pendingBookmarkId) {
                item.isBooked = isChecked
                // Log bookmark/unbookmark event
                val eventType = if (isChecked) EventTracker.EventType.POST_BOOK else EventTracker.EventType.POST_UNBOOK
                trackPostAction(eventType, item.business?.id ?: "", item.id ?: "")
            }
        }
        postsLive?.let { l -> l.setValue(l.getValue()) }
        if (shouldPostEvent) EventBusPoster.bookmarkToggled(EToggle(pendingBookmarkId!!, isChecked))
        pendingBookmarkId = null
    }


    fun toggleLikeInList(isChecked: Boolean, shouldPostEvent: Boolean = false){
        feedItems.forEach { item ->
            if (item.post?.id == pendingLikeId) {
                // Only a real change counts: with lkCount 5 and isLiked false, isChecked true
                // gives 6, and a repeated true call leaves 6 and logs nothing.
                if (item.post?.isLiked != isChecked){
                    item.post?.isLiked = isChecked
                    item.post?.let { item -> item.lkCount = item.lkCount + if (isChecked) 1 else -1 }
                    // Log like/unlike event
                    val eventType = if (isChecked) EventTracker.EventType.POST_LIKE else EventTracker.EventType.POST_UNLIKE
                    trackPostAction(eventType, item.post?.business?.id ?: "", item.post?.id ?: "")
                }
            }
        }
        feedItemsLive?.let { l -> l.setValue(l.getValue()) }
        if (shouldPostEvent) EventBusPoster.likeToggled(EToggle(pendingLikeId!!, isChecked))
        pendingLikeId = null
    }

    fun toggleLikeInPostList(isChecked: Boolean, shouldPostEvent: Boolean = false){
        posts.forEach { item ->
            if (item.id == pendingLikeId && item.isLiked != isChecked) {
                item.isLiked = isChecked
                item.lkCount = item.lkCount + if (isChecked) 1 else -1
                // Log like/unlike event
                val eventType = if (isChecked) EventTracker.EventType.POST_LIKE else EventTracker.EventType.POST_UNLIKE
                trackPostAction(eventType, item.business?.id ?: "", item.id ?: "")
            }
        }
        postsLive?.let { l -> l.setValue(l.getValue()) }
        if (shouldPostEvent) EventBusPoster.likeToggled(EToggle(pendingLikeId!!, isChecked))
        pendingLikeId = null
    }

    /**
     * Copies rate, rvInfo and rvCount into every matching business, since one business can appear
     * under several posts; observers are told only when at least one was changed.
     */
    fun updateRateInList(businessId: String, rate: JRate) {
        if (feedItems.isEmpty()) return
        var itemFound = false
        feedItems.forEach { feedItem ->
            if (feedItem.post?.business?.id == businessId) {
                feedItem.post?.business?.let {
                    itemFound = true
                    it.rate = rate.rate
                    it.rvInfo = rate.rvInfo
                    it.rvCount = rate.rvCount
                }
            }
        }
        if (itemFound) feedItemsLive?.let { it.setValue(it.getValue()) }
    }


    /**
     * Mirror of updateRateInList over posts and postsLive.
     */
    fun updateRateInPostList(businessId: String, rate: JRate) {
        if (posts.isEmpty()) return
        var itemFound = false
        posts.forEach { post ->
            if (post.business?.id == businessId) {
                post.business?.let {
                    itemFound = true
                    it.rate = rate.rate
                    it.rvInfo = rate.rvInfo
                    it.rvCount = rate.rvCount
                }
            }
        }
        if (itemFound) postsLive?.let { it.setValue(it.getValue()) }
    }


    /**
     * Finds or creates a dialog with the given business, optionally passing the post along.
     * Guests are shown the guest alert instead.
     */
    fun findOrCreateDialogWithBusiness(businessId: String, post: JPost? = null) {
        if (!authSession.isUserLoggedIn) {
            EventBusPoster.displayGuestAlertDialog(0)
            return
        }
        // The outcome is observed through dialogEvent, which is the same LiveData as the
        // repository's findDialogLiveData.
        dialogRepository?.findOrCreateDialog(businessId, post = post)
    }

    /**
     * Maps a fragment's type to a fixed origin string; any other fragment gives an empty string.
     */
    companion object ScreenNameResolver {
        fun getEventOrigin(fragment: BaseFragment): String {
            return when(fragment) {
                is HomeFragment -> "home"
                is BookmarkFragment -> "bookmark"
                is SinglePostFragment -> "singlePostFragment"
                is MyPostsFragment -> "myPost"
                is BusinessDetailFragment -> "businessDetail"
                else -> {""}
            }
        }
    }
}
