/*
 * Implements CommentRepository and forwards every call to the injected commentRepo, so screens can
 * use the view model itself as the repository. Loading and posting give no direct result: outcomes
 * arrive later through the LiveData returned by observeComments and observePostResult. Alongside
 * this it keeps the comment list, header, paging counters and submit flags for the comment screen.
 */
package ir.welveto.app.app.comment

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.ICommentHeader
import ir.welveto.app.models.JComment
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResCommentArray
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.CommentRepository
import org.koin.core.KoinComponent
import org.koin.core.inject

class CommentViewModel(application: Application, private val commentRepo: CommentRepository) :
    BaseViewModel(application), KoinComponent, CommentRepository {

    /**
     * Resolved lazily through Koin on first access, unlike commentRepo, which comes in through the
     * constructor.
     */
    val userRepository: AppRepository by inject()

    var header: ICommentHeader? = null
    val comments = arrayListOf<JComment>()
    var showEditText = false
    var isSubmitting = false
    var page = 0
    var isLastPage = false

    override fun postComment(postId: String, text: String) =
        commentRepo.postComment(postId, text)

    override fun observeComments(): MutableLiveData<JResponse<JResCommentArray>> =
        commentRepo.observeComments()

    override fun observePostResult(): MutableLiveData<JResponse<Any>> =
        commentRepo.observePostResult()

    /**
     * Returns nothing; the loaded page is delivered through observeComments.
     */
    override fun loadComments(postId: String, page: Int) {
        commentRepo.loadComments(postId, page)
    }

}
