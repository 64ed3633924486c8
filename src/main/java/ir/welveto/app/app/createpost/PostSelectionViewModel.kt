/*
 * A feed view model for choosing a post of one business: it pages through that business's posts,
 * tracks the chosen post and can load a single post.
 */
package ir.welveto.app.app.createpost

import android.app.Application
import ir.welveto.app.app.feed.FeedViewModel
import ir.welveto.app.models.JPost

class PostSelectionViewModel(application: Application) : FeedViewModel(application) {
    var postId: String? = null
    var postIdc: String = ""
    var selectedPost: JPost? = null
    var businessId = ""
    var page = 1
    var reachedLastPage = false
    var showcaseShown = false

    /**
     * Treats an incoming page whose last id equals the current list's last id as already seen; a
     * one-item list followed by an empty page also counts as the end.
     */
    fun isEndOfList(postList: ArrayList<JPost>): Boolean {
        if (posts.size == 1 && postList.isEmpty()) return true
        if (postList.isEmpty() || posts.isEmpty()) return false
        return postList.last().id == posts.last().id
    }

    fun withoutSelectedPost(postList: ArrayList<JPost>): ArrayList<JPost> {
        return postList.filterTo(java.util.ArrayList()) { it.id != selectedPost?.id }
    }

    fun loadPost() {
        businessRepository?.loadPost(postId.orEmpty(), postIdc)
    }

    fun hasBusinessId(): Boolean {
        return !businessId.isBlank()
    }

    fun loadPosts() {
        // A blank business id skips loading entirely.
        if (hasBusinessId()) {
            feedRepository.loadBusinessPosts(businessId, page)
        }
    }

}
