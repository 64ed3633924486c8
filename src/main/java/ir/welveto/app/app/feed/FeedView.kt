package ir.welveto.app.app.feed

import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.JPost

interface FeedView {
    fun handleEvent(event: MessageEvent)
    fun preparePost(post: JPost)
    fun observeBookmarkState()
    fun observeLikeState()
    /**
     * Both suspending members must be called from a coroutine; prepareFeedItems reports completion
     * through onComplete.
     */
    suspend fun preparePosts(posts: ArrayList<JPost>)
    fun observeSeenFeeds()
    fun observeDialogEvents()
    suspend fun prepareFeedItems(items: ArrayList<JFeedItem>,onComplete: () -> Unit)
    fun onPause()
}
