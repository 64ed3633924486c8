package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResCommentArray

/**
 * Methods return nothing, so results reach callers only through the LiveData properties.
 */
interface CommentRepository {

    fun sendComment(postId: String, text: String)

    fun updateLike(commentId: String, value: Int)

    val commentsLive: MutableLiveData<JResponse<JResCommentArray>>

    val commentResult: MutableLiveData<JResponse<Any>>

}
