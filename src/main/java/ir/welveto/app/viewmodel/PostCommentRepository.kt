/*
 * Implements CommentRepository for posts. loadComments fetches one page of a post's comments and
 * postComment submits a new comment, and each publishes to its own LiveData exposed through the
 * observe methods.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.EventTracker
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResCommentArray
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.commentList
import ir.welveto.app.request.submitComment
import java.util.HashMap

class PostCommentRepository(private val application: Application) : CommentRepository {
    val commentsLiveData: MutableLiveData<JResponse<JResCommentArray>> by lazy { MutableLiveData<JResponse<JResCommentArray>>() }
    val commentResultLiveData: MutableLiveData<JResponse<Any>> by lazy { MutableLiveData<JResponse<Any>>() }
    /**
     * Both observe methods return the same lazily created instances, so an observer attached
     * before a call receives its result.
     */
    override fun observeComments() = commentsLiveData
    override fun observePostResult() = commentResultLiveData

    override fun postComment(postId: String, text: String) {
        // The event is recorded before the request is sent, so it counts attempts whether or not
        // they succeed. The empty map carries no extra properties.
        EventTracker(application).trackEvent(
            EventTracker.EventType.HOME_POST_ADD_COMMENT_SUBMIT, HashMap()
        )
        ApiContext(application).let {
            it.submitComment(
                postId, text,
                success = { response -> commentResultLiveData.value = response },
                failure = { errorException -> commentResultLiveData.value = null })
        }
    }

    /**
     * Each page replaces the previous value, so merging pages is up to the observer.
     */
    override fun loadComments(postId: String, pageNumber: Int) {
        ApiContext(application).let {
            it.commentList(
                postId, pageNumber,
                success = { jResCommentArray ->
                    commentsLiveData.value = jResCommentArray
                },
                failure = { errorException ->
                    commentsLiveData.value = null
                }
            )
        }
    }
}
