/*
 * Holds the post list state for choosing among posts, filtered either by business or by hashtag.
 * It is built on FeedViewModel. The constructor wires the repositories' live data and builds the
 * status filter tags. loadPosts asks the feed repository for one page, and removePost and
 * updatePost edit the shared posts list in place after a delete or an edit.
 */
package ir.welveto.app.app.events.post

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.feed.FeedViewModel
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResPost

class PostSelectionViewModel(application: Application) : FeedViewModel(application) {

    var hashtag: String? = null
    var businessId: String? = null
    var endReached = false
    val tags = ArrayList<MyTagView.TagItem>()
    var page: Int = 0
    var status: JPost.Status? = null
    var deletingPostId: String? = null
    val postsLiveData: MutableLiveData<JResponse<JResPost>>
    val postsResponseLiveData: MutableLiveData<JResponse<JResPost>>

    /**
     * Tags are appended in the order all, published, rejected, pending. Calling this again would
     * add duplicates.
     */
    private fun buildTags() {
        // The "all" tag is selected when `status` is null or has id -1.
        tags.add(MyTagView.TagItem("-1", "", getLocalizedString(R.string.msg_all),
                status == null || status?.id == -1, false, ""))
        tags.add(MyTagView.TagItem(JPost.STATUS_PUBLISHED.id.toString(), "", getStringById(JPost.STATUS_PUBLISHED.title),
                status?.id == JPost.STATUS_PUBLISHED.id, false, JPost.STATUS_PUBLISHED.id.toString()))
        tags.add(MyTagView.TagItem(JPost.STATUS_REJECTED.id.toString(), "", getStringById(JPost.STATUS_REJECTED.title),
                status?.id == JPost.STATUS_REJECTED.id, false, JPost.STATUS_REJECTED.id.toString()))
        tags.add(MyTagView.TagItem(JPost.STATUS_PENDING.id.toString(), "", getStringById(JPost.STATUS_PENDING.title),
                status?.id == JPost.STATUS_PENDING.id, false, JPost.STATUS_PENDING.id.toString()))
    }

    init {
        // These use !!, so construction throws if businessRepository is null, while a null
        // feedRepository only leaves postsLive null.
        postsLiveData = businessRepository!!.editPostLive
        postsResponseLiveData = businessRepository!!.postResponseLive
        postsLive = feedRepository?.postsLiveData
        // status is still null here, so on construction only the "all" tag is selected.
        buildTags()
    }

    fun deletePost(postId: String?) {
        // A null id is passed on as an empty string.
        businessRepository?.deletePost(postId ?: "")
    }
    fun loadPost(postId: String) {
        businessRepository?.loadPost(postId)
    }

    fun hasBusinessId(): Boolean {
        return !businessId.isNullOrBlank()
    }

    /**
     * It returns right after the first match, so the index loop never runs past the shortened
     * list. Duplicates beyond the first stay, and an unknown id leaves the list unchanged.
     */
    fun removePost(postId: String) {
        val posts: MutableList<JPost> = this.posts
        for (i in posts.indices) {
            val post: JPost = posts[i]
            if (post.id.equals(postId)) {
                posts.removeAt(i)
                return
            }
        }
    }
    /**
     * Unlike removePost, this does not stop early, so every entry with the same id is replaced.
     */
    fun updatePost(editedPost: JPost) {
        val editedPostUniId: String? = editedPost.id
        val posts: MutableList<JPost> = this.posts
        for (i in posts.indices) {
            val post: JPost = posts[i]
            if (post.id.equals(editedPostUniId)) {
                posts[i] = editedPost
            }
        }
    }

    // The business id takes precedence; the hashtag is used only when no business id is set.
    fun loadPosts(neededPageNumber: Int) {
        // The status filter is sent as its id string, or "-1" when status is null. With neither a
        // business id nor a hashtag set, nothing is loaded.
        if (!businessId.isNullOrBlank()) {
            feedRepository?.loadBusinessPosts(businessId ?: "", neededPageNumber, status?.id?.toString() ?: "-1")
        } else if (!hashtag.isNullOrBlank()) {
            feedRepository?.loadHashtagPosts(hashtag ?: "", neededPageNumber)
        }
    }
}
