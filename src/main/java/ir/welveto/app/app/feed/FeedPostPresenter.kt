/*
 * Prepares feed posts for display and turns user actions on them into view-model updates and
 * screen changes for a hosting fragment. Posts are changed in place: hashtag text becomes
 * clickable, media hashes become slider items, the price is checked and filters are grouped. A
 * bookmark or like toggle first records a pending post id on the view model. It then updates the
 * business post list or the general feed list, depending on isBusiness. The matching observer
 * applies an emitted state only while that pending id is non-null.
 */
package ir.welveto.app.app.feed

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import ir.welveto.app.R
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.chat.ChatMessageFragment
import ir.welveto.app.app.components.widgets.mySlider.SliderItem
import ir.welveto.app.app.events.post.MyPostsFragment
import ir.welveto.app.app.reportmenu.ReportMenuFragment
import ir.welveto.app.app.search.SearchPostFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JRate
import ir.welveto.app.models.checkPriceValidity
import ir.welveto.app.models.view.EPost
import ir.welveto.app.models.view.EToggle
import ir.welveto.app.models.view.ProcessedFilter
import ir.welveto.app.util.toClickableHashtag
import ir.welveto.app.util.toMediaUrl
import org.koin.core.KoinComponent
import org.koin.core.get

class FeedPostPresenter(
    val fragment: BaseFragment,
    val viewModel: FeedViewModel,
    val isBusiness: Boolean) : KoinComponent, FeedView {

    /**
     * Returns null when the post has no filters. Otherwise non-type-3 filters map a display name
     * to a value, and type-3 filters are grouped into lists keyed by filter name. For example, two
     * type-3 filters named "S" and "M", both with filterName "size", give multiSelectItems["size"]
     * = [S, M].
     */
    private fun buildFilters(post: JPost): ProcessedFilter? {
        val processedFilter = ProcessedFilter()
        if (!post.filters.isNullOrEmpty()) {
            post.filters?.filter { it.filterType != 3 }?.forEach {
                // appContext is asserted non-null, so this must run while the fragment has a
                // context. Null names or values become empty strings, and a repeated display name
                // overwrites the earlier value.
                val (filterDisplayName, filterValue) = it.getFilterPair(fragment.appContext!!)
                processedFilter.items[filterDisplayName.orEmpty()] = filterValue.orEmpty()
            }
            // Filters of type 3 are multi-select and grouped by filter name
            post.filters?.filter { it.filterType == 3 }?.forEach {
                if (processedFilter.multiSelectItems.containsKey(it.filterName)) {
                    // A multi-select filter with a null name throws here.
                    processedFilter.multiSelectItems[it.filterName]!!.add(it.name!!)
                } else {
                    processedFilter.multiSelectItems[it.filterName] = arrayListOf()
                    processedFilter.multiSelectItems[it.filterName]!!.add(it.name!!)
                }
            }
        } else {
            return null
        }
        return processedFilter
    }

    /**
     * Report, navigation and rate events are removed from the sticky store after handling so they
     * are not delivered again; toggle events are left as they are.
     */
    override fun handleEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.BOOKMARK_TOGGLED -> {
                val bookmarkToggle = event.input as EToggle
                onBookmarkToggled(bookmarkToggle)
            }
            MessageType.LIKE_TOGGLED -> {
                val likeToggle = event.input as EToggle
                onLikeToggled(likeToggle)
            }
            MessageType.REPORT_POST -> {
                val post = event.input as EPost
                onReportPost(post)
                removeSticky(event)
            }
            MessageType.GO_TO_BUSINESS_DETAIL -> {
                if(fragment is SearchPostFragment){
                    get<AnalyticsTracker>().trackSearchItemClick(true)
                }
                val businessId = event.input as String
                fragment.pushWithDelay(BusinessDetailFragment.newInstance(businessId), false)
                removeSticky(event)
            }
            MessageType.BUSINESS_RATE_SUBMITTED -> {
                // A rate submitted while the business detail screen hosts this presenter returns
                // early, so that event stays sticky.
                if(fragment is BusinessDetailFragment) return
                val rateResult = event.input as Pair<String, JRate>
                // isBusiness selects which list gets the new rate, keyed by the id in the pair's
                // first element.
                if (isBusiness) viewModel.updateRateInPostList(rateResult.first, rateResult.second)
                else
                    viewModel.updateRateInList(rateResult.first, rateResult.second)
                removeSticky(event)
            }
            else -> {}
        }
    }

    override fun preparePost(post: JPost) {
        // A post that already has processed text skips every step below, including media, price
        // and filters.
        if (!post.processedText.isNullOrBlank()) return
        val clickableSpans = ContextCompat.getColor(fragment.context!!, R.color.hash_tag)
        // The non-null assertion throws when the post has no text.
        post.processedTextChar(post.text?.toClickableHashtag(clickableSpans) { hashTag, view -> onHashTagClicked(hashTag, view) }!!)
        if (post.processedMedia.isEmpty()) {
            post.media?.let { mediaList ->
                post.processedMedia = mediaList.map {
                    // Each media hash becomes a slider item with a fixed quality query; a missing
                    // hash yields an empty URL.
                    val imgQuality = "?pt=b1000"
                    val imgUrl = it.hash?.toMediaUrl() ?: ""
                    SliderItem(imgUrl, "", imageQuality = imgQuality)
                } as ArrayList<SliderItem>
            }
        }
        checkPriceValidity(post)
        post.processedFilter = buildFilters(post)
    }

    override fun observeBookmarkState() {
        // The observer is tied to the fragment's lifecycle; if the LiveData is null, nothing is
        // observed.
        viewModel.bookmarkStateLive?.observe(fragment, Observer {
            // pendingBookmarkId is set in onBookmarkToggled, so a state is only applied after a
            // toggle this presenter handled.
            if (it != null && viewModel.pendingBookmarkId != null) {
                if (isBusiness) viewModel.toggleBookmarkInPostList(it, true)
                else
                    viewModel.toggleBookmarkInList(it, true)
            }

        })
    }

    override fun observeLikeState() {
        viewModel.likeStateLive?.observe(fragment, Observer {
            if (it != null && viewModel.pendingLikeId != null) {
                if (isBusiness) viewModel.toggleLikeInPostList(it, true)
                else
                    viewModel.toggleLikeInList(it, true)
            }
        })
    }

    /**
     * Applies the same enrichment as preparePost to every post in the list. Here each step has its
     * own guard, so a post with processed text still gets its media, price check and filters
     * redone.
     */
    override suspend fun preparePosts(posts: ArrayList<JPost>) {
        val clickableSpans = ContextCompat.getColor(fragment.context!!, R.color.hash_tag)
        posts.forEach { post ->
            if (post.processedText.isNullOrBlank()) {
                post.processedTextChar(post.text?.toClickableHashtag(clickableSpans) { hashTag, view -> onHashTagClicked(hashTag, view) }!!)
            }
            if (post.processedMedia.isEmpty()) {
                post.media?.let { mediaList ->
                    post.processedMedia = mediaList.map {
                        val imgQuality = "?pt=b1000"
                        val imgUrl = it.hash?.toMediaUrl() ?: ""
                        SliderItem(imgUrl, "", imageQuality = imgQuality)
                    } as ArrayList<SliderItem>
                }
            }
            checkPriceValidity(post)
            post.processedFilter = buildFilters(post)
        }
    }

    override fun observeSeenFeeds() {
        // Each batch of seen feeds the tracker emits is sent to the interaction repository;
        // onPause clears the tracker.
        viewModel.seenFeedTracker.seenLiveData.observe(fragment, Observer {
            viewModel.interactionRepository.sendSeenFeeds(it)
        })

    }

    override fun observeDialogEvents() {
        // getContentIfNotHandled yields the result only once, so a given dialog result opens the
        // chat screen a single time.
        viewModel.dialogEvent?.observe(fragment, Observer { e ->
            e.getContentIfNotHandled()?.let {
                if (it is ApiResult.Success) {
                    val result = it.response.result
                    // When the result carries a post, the chat opens with that post and the
                    // dialog's suggestions. Otherwise only the dialog id and type are passed,
                    // falling back to "" and 0 when the dialog is missing.
                    if (result?.post != null) {
                        fragment.pushWithDelay(ChatMessageFragment.newInstance(result?.dialog?.id ?: "", result?.dialog?.type
                                ?: 0, post = result?.post, suggestions = result?.dialog?.suggestions), false)
                    } else {
                        fragment.pushWithDelay(ChatMessageFragment.newInstance(result?.dialog?.id ?: "", result?.dialog?.type ?: 0), false)
                    }
                }
            }
        })
    }

    /**
     * Items without a post are skipped, and onComplete runs once after every item has been
     * visited.
     */
    override suspend fun prepareFeedItems(items: ArrayList<JFeedItem>, onComplete: () -> Unit) {
        val clickableSpans = ContextCompat.getColor(fragment.context!!, R.color.hash_tag)
        items.forEach { item ->
            if (item.post == null) return@forEach
            item.post?.apply {
                if (processedText.isNullOrBlank()) {
                    processedTextChar(text?.toClickableHashtag(clickableSpans) { hashTag, view -> onHashTagClicked(hashTag, view) }!!)
                }
                if (processedMedia.isEmpty()) {
                    media?.let { mediaList ->
                        processedMedia = mediaList.map {
                            val imgQuality = "?pt=b1000"
                            val imgUrl = it.hash?.toMediaUrl() ?: ""
                            SliderItem(imgUrl, "", imageQuality = imgQuality)
                        } as ArrayList<SliderItem>
                    }
                }
                checkPriceValidity()
                processedFilter = buildFilters(this)
            }
        }
        onComplete()
    }

    /**
     * The pending id is stored before toggling so the bookmark observer accepts the next state.
     * The business list is used only when it is non-empty. Otherwise the feed list is toggled, and
     * nothing changes if that list is empty too.
     */
    fun onBookmarkToggled(bookmarkToggle: EToggle) {
        viewModel.pendingBookmarkId = bookmarkToggle.postId
        if (isBusiness && !viewModel.posts.isNullOrEmpty()) {
            viewModel.toggleBookmarkInPostList(bookmarkToggle.isSelected)
        } else {
            if (!viewModel.feedItems.isNullOrEmpty()) {
                viewModel.toggleBookmarkInList(bookmarkToggle.isSelected)
            }
        }
    }

    fun onReportPost(post: EPost) {
        if (viewModel.authSession?.isUserLoggedIn == true) {
            // The report type defaults to 6; a postType of 1 gives 2, and any other value,
            // including null, keeps 6.
            var reportType = 6
            if (post.postType != null) {
                when {
                    post.postType == 1 -> reportType = 2
                    else -> reportType = 6
                }
            }
            fragment.pushWithDelay(ReportMenuFragment.newInstance(reportType, post.postId ?: ""))
        } else {
            // A user who is not logged in sees the guest alert instead of the report menu.
            EventBusPoster.displayGuestAlertDialog(0)
        }
    }

    /**
     * Mirrors onBookmarkToggled: the pending like id is set first, then the business list is
     * toggled if it is non-empty, otherwise the feed list if it is non-empty.
     */
    fun onLikeToggled(likeToggle: EToggle) {
        viewModel.pendingLikeId = likeToggle.postId
        if (isBusiness && !viewModel.posts.isNullOrEmpty()) {
            viewModel.toggleLikeInPostList(likeToggle.isSelected)
        } else {
            if (!viewModel.feedItems.isNullOrEmpty()) {
                viewModel.toggleLikeInList(likeToggle.isSelected)
            }

        }
    }

    fun onHashTagClicked(hashTag: String, view: View) {
        // This uses push rather than pushWithDelay, unlike the other navigation in this presenter.
        fragment.push(MyPostsFragment.newInstance(hashTag))
    }

    override fun onPause() {
        // Clearing on pause drops the tracked seen items whenever the fragment pauses.
        viewModel.seenFeedTracker.clear()
    }
}
