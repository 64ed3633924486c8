/*
 * Contract for posting and paging the comments of a post, with LiveData holders for the loaded
 * comments and the post outcome.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResCommentArray

interface CommentRepository {

    fun postComment(postId: String, text: String)

    fun loadComments(postId: String, page: Int)

    fun observeComments(): MutableLiveData<JResponse<JResCommentArray>>

    fun observePostResult(): MutableLiveData<JResponse<Any>>

}
