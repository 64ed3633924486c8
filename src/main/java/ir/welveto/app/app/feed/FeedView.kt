package ir.welveto.app.app.feed

import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.JPost

interface FeedView {
    fun setHelper(helper: MessageEvent)
    fun showPost(post: JPost)
    fun showLoading()
    fun hideLoading()
    /**
     * Both suspending members must be called from a coroutine; loadFeedItems reports completion
     * through onComplete.
     */
    suspend fun appendPosts(posts: ArrayList<JPost>)
    fun clearPosts()
    fun refreshFeed()
    suspend fun loadFeedItems(items: ArrayList<JFeedItem>,onComplete: () -> Unit)
    fun onPause()
}
