/*
 * Shows the comments of one post page by page and lets a logged-in user post a new one.
 * newInstance stores a comment header and a showEditText flag in the arguments, and resetShowcase
 * reads them back. resetShowcase then creates CommentViewModel, attaches the list and post-result
 * observers, wires the views and loads page 1. The page number, isLastPage, isSubmitting and the
 * comments list all live on the view model, where the scroll listener, onRefresh and both
 * observers share them. The swipe-refresh spinner also acts as the flag that a page load is in
 * flight.
 */
package ir.welveto.app.app.comment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.github.florent37.shapeofview.shapes.CircleView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.app.comment.ui.CommentAdapter
import ir.welveto.app.app.components.widgets.MyEditText
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.ICommentHeader
import ir.welveto.app.models.JPost
import ir.welveto.app.models.response.JResCommentArray
import ir.welveto.app.models.JResponse
import ir.welveto.app.util.toDynamicString
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.viewmodel.PostCommentRepository

class CommentListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    
    lateinit var viewModel: CommentViewModel
    
    /**
     * Stays null until the first setupAdapter call, which builds the adapter over
     * viewModel.comments itself, so later changes to that list reach the screen through
     * notifyDataSetChanged.
     */
    private var adapter: CommentAdapter? = null

    private fun setupListeners() {
        // The adapter is built here before any data arrives, which relies on viewModel.header
        // already being set, because setupAdapter dereferences it with !!.
        setupAdapter()
        setupScrollListener()
        view!!.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).setOnRefreshListener(this)
        view!!.findViewById<FrameLayout>(ResourceIds.send_button_view).setOnClickListener {
            submitComment()
        }
        view!!.findViewById<MyEditText>(ResourceIds.et_comment).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submitComment()
            }
            // Returning true marks every editor action as handled, not only IME_ACTION_SEND.
            true
        }
        // When opened with showEditText true, the input takes focus and the soft keyboard is shown.
        if (viewModel.showEditText) {
            view!!.findViewById<MyEditText>(ResourceIds.et_comment).requestFocus()
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view!!.findViewById(ResourceIds.et_comment), InputMethodManager.SHOW_IMPLICIT)
        }
        // The avatar is loaded only for a logged-in user whose selected business has an avatar; in
        // every other case the whole avatar container is hidden.
        if (viewModel.userRepository?.isUserLoggedIn == true && viewModel.userRepository?.selectedBusiness != null && viewModel.userRepository?.selectedBusiness?.avatar != null) {
            ImageLoader.buildRequest(context!!, viewModel.userRepository?.selectedBusiness?.avatar?.hash?.toMediaUrl())
                .into(view!!.findViewById<ImageView>(ResourceIds.img_user_avatar))
        } else
            view!!.findViewById<CircleView>(ResourceIds.user_avatar_container).visibility = View.GONE
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_post_comments
    }

    override fun getTitleRes(): Int {
        return R.string.title_comment_list
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_comment_list
    }

    /**
     * Left empty because all view setup waits for resetShowcase, which also has the view model.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {

    }

    override fun resetShowcase() {
        super.resetShowcase()
        // Without a header argument there is no post to load, so pop is called instead of setting
        // up the screen.
        if (arguments == null || arguments?.getParcelable<ICommentHeader>("bundle_key_i_business") == null)
            pop()
        else {
            // The view model must exist before the observers are attached and before header,
            // showEditText and page are used.
            setupViewModel()
            observeComments()
            observeSubmitResult()
            viewModel.header = arguments?.getParcelable<ICommentHeader>("bundle_key_i_business")
            viewModel.showEditText = arguments?.getBoolean("bundle_key_boolean") ?: false

            setupListeners()

            // The initial load runs only while page is still 0, so a call on a view model that has
            // already loaded a page does not reload it.
            if (viewModel.page == 0) {
                viewModel.page = 1
                // A missing postId is sent as an empty string here.
                viewModel.loadComments(viewModel.header?.postId ?: "", viewModel.page)
                view!!.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing = true
            }
        }

    }

    private fun setupViewModel() {
        // A custom factory is needed because CommentViewModel takes the application and a
        // repository as arguments.
        viewModel = ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return CommentViewModel(
                    activity?.application!!,
                    PostCommentRepository(activity?.application!!)
                ) as T
            }
        }).get(CommentViewModel::class.java)
    }

    private fun observeComments() {
        // If observeComments returns null, no observer is attached and the list never fills.
        viewModel.observeComments()?.observe(this, object : Observer<JResponse<JResCommentArray>> {
            override fun onChanged(commentResponse: JResponse<JResCommentArray>?) {
                if (commentResponse != null && commentResponse.result?.data?.isNullOrEmpty() == false) {
                    // This skips a page that was already applied. If the stored list ends with the
                    // same comment id as the response's last item, a repeated delivery of page 3
                    // would otherwise append the same comments again.
                    if (!(viewModel.comments.size > 0 && viewModel.comments[viewModel.comments.size - 1].id == commentResponse.result?.data?.get(commentResponse.result?.data?.size?.minus(1) ?: 0)?.id)) {
                        // Page 1 replaces the stored list and later pages append to it.
                        if (viewModel.page == 1) {
                            viewModel.comments.clear()
                            viewModel.comments.addAll(commentResponse.result?.data!!)
                        } else
                            viewModel.comments.addAll(commentResponse.result?.data!!)
                    } else if (viewModel.page == 1) {
                        // a reloaded first page replaces the list even when its last comment is unchanged
                        viewModel.comments.clear()
                        viewModel.comments.addAll(commentResponse.result?.data!!)
                    }
                    // The adapter's commentCount is updated only when the response carries a
                    // count.
                    commentResponse.result?.count?.toInt()?.run {
                        adapter?.commentCount = this
                    }
                    // The adapter already exists at this point, so this only calls
                    // notifyDataSetChanged on it.
                    setupAdapter()
                    getView()!!.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing = false
                } else {
                    // An empty page sets isLastPage, which stops the scroll listener from asking
                    // for more pages. onRefresh clears it.
                    if (commentResponse?.result?.data?.size == 0)
                        viewModel.isLastPage = true
                    // A failed or empty load that was showing the spinner undoes the page
                    // increment, so the same page is requested next time. For example, requesting
                    // page 3 and getting nothing sets page back to 2. A failed first load drops
                    // page from 1 to 0.
                    if (getView()!!.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing) {
                        getView()!!.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing = false
                        --viewModel.page
                    }
                }
            }
        })
    }

    private fun observeSubmitResult() {
        // Every emission, null included, hides the progress overlay and clears isSubmitting, so
        // the user can submit again.
        val observer = Observer<JResponse<Any>> {
            view!!.findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).visibility = View.GONE
            viewModel.isSubmitting = false
            if (it != null) {
                if (!it.message.isNullOrBlank())
                    (activity as BaseActivity).showInfoDialog(it.message ?: getLocalizedString(R.string.submit_comment_msg_success))
                // The input is cleared, the list reloaded and the event tracked only for a non-null result.
                view!!.findViewById<MyEditText>(ResourceIds.et_comment).text?.clear()
                // The list is reloaded from page 1 so the new comment appears.
                onRefresh()
                EventTracker(activity?.applicationContext!!).trackEvent(EventTracker.EventType.POST_COMMENT, hashMapOf(
                    getString(R.string.key_event_business_id) to viewModel.header?.businessId.orEmpty(),
                    getString(R.string.key_event_post_id) to viewModel.header?.postId.orEmpty()
                ))
            }
        }
        // The fragment is the lifecycle owner, so results are delivered only while it is active.
        viewModel.observePostResult()?.observe(this, observer)
    }

    private fun setupScrollListener() {
        view!!.findViewById<RecyclerView>(ResourceIds.rv_comment_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger loading the next page.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (dy > 0) { //check for scroll down
                    val visibleItemCount = layoutManager!!.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    // No new page is requested while a load is still spinning, or after isLastPage
                    // has marked the end of the list.
                    if (!view!!.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing && visibleItemCount + firstVisibleItem >= totalItemCount && !viewModel.isLastPage) {
                        view!!.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing = true
                        // The page number is raised before the request, and the list observer
                        // lowers it again if the load comes back empty or fails.
                        viewModel.page = viewModel.page + 1
                        viewModel.loadComments(viewModel.header?.postId!!, viewModel.page)
                    }
                }
            }
        })
    }

    private fun submitComment() {
        // Guests are shown the guest alert instead of posting.
        if (viewModel.userRepository?.isUserLoggedIn == true) {
            // isSubmitting blocks a second submit while a post is pending. observeSubmitResult
            // clears it.
            if (view!!.findViewById<MyEditText>(ResourceIds.et_comment).text.toString().isNotBlank() && !viewModel.isSubmitting) {
                viewModel.isSubmitting = true
                // The text is read when the user submits, and the input is cleared only after a
                // non-null post result arrives.
                viewModel.postComment(viewModel.header?.postId ?: "", view!!.findViewById<MyEditText>(ResourceIds.et_comment).text.toString())
                // The overlay stays visible until observeSubmitResult receives a result.
                view!!.findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).visibility = View.VISIBLE
            } else
                showToast(getLocalizedString(R.string.submit_comment_err_invalid_input).toDynamicString(context!!))
        } else
            EventBusPoster.displayGuestAlertDialog(0)
    }

    private fun setupAdapter() {
        // The first call sets the layout manager and adapter, and later calls only notify it of
        // data changes.
        if (adapter == null) {
            view!!.findViewById<RecyclerView>(ResourceIds.rv_comment_list).layoutManager = LinearLayoutManager(view?.context)
            adapter = CommentAdapter(this@CommentListFragment, context!!, viewModel.comments, viewModel.header!!)
            view!!.findViewById<RecyclerView>(ResourceIds.rv_comment_list).adapter = adapter
        } else
            adapter?.notifyDataSetChanged()
    }

    /**
     * Called by a swipe and after each non-null post result. It resets isLastPage so scroll paging
     * resumes after the list had reached its end. The spinner is not turned on here, so a reload
     * after a submit runs without it.
     */
    override fun onRefresh() {
        viewModel.page = 1
        viewModel.isLastPage = false
        viewModel.loadComments(viewModel.header?.postId!!, viewModel.page)
    }

    companion object Factory {
        /**
         * Packs the post into an ICommentHeader stored under "bundle_key_i_business", the key
         * resetShowcase requires, or else the fragment pops itself.
         */
        fun newInstance(post: JPost, showEditText: Boolean) =
            CommentListFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(
                        "bundle_key_i_business",
                        ICommentHeader(
                            post.id,
                            post.business?.id,
                            post.business?.isProv,
                            post.business?.isVerified,
                            post.business?.name,
                            post.business?.avatar?.hash,
                            post.title,
                            post.text,
                            post.cmCount
                        )
                    )
                    // Read back into viewModel.showEditText, which decides whether the input takes
                    // focus and opens the keyboard.
                    putBoolean("bundle_key_boolean", showEditText)
                }
            }
    }

}
