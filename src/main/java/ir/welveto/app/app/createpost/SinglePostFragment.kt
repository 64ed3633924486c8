/*
 * Shows one post, optionally followed by paged posts of the same business, in a RecyclerView fed
 * by a FastAdapter over an ItemAdapter. resetShowcase starts everything: it wires the presenter
 * observers, reads the arguments, sets up the list, shows a progress overlay and asks the view
 * model for the post. observePostResponse then either starts paging through feedRepository live
 * data or wraps the selected post alone in its own live data. observePostItems merges each page
 * into viewModel.posts and the adapter, while the scroll listener raises page and loads more until
 * reachedLastPage is set. When buying is enabled, a showcase scrolls the purchase button into view
 * and highlights it after timed delays.
 */
package ir.welveto.app.app.createpost

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.fragmentmap.ShowcaseProvider
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.app.feed.FeedPostPresenter
import ir.welveto.app.app.feed.PostActionsPresenter
import ir.welveto.app.app.feed.post.PostItem
import ir.welveto.app.app.feed.post.SearchHeaderItem
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.SeenFeedTracker
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.isBuyEnabled
import ir.welveto.app.models.response.JResPostArray
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.disable
import ir.welveto.app.util.findChildView
import ir.welveto.app.util.getLocationOnScreen
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.screenHeightPixels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class SinglePostFragment : BaseFragment() {

    /**
     * Set only once the purchase button ends fully inside the screen height after the scroll step;
     * otherwise it stays null.
     */
    var purchaseView: View? = null

    /**
     * Becomes true after the first attempt that finds the button, even if the button did not end
     * fully on screen; the layout listener in showShowcase stops retrying once it is true.
     */
    var isPurchaseVisible = false

    private val viewModel: PostSelectionViewModel by lazy {
        ViewModelProviders.of(this).get(PostSelectionViewModel::class.java)
    }

    /**
     * The adapter's only item source; addPosts writes to it, and the observers refresh the adapter
     * after the underlying list changes.
     */
    private val postsGroup = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()

    private val adapter = FastAdapter.with(postsGroup)

    /**
     * Assigned in setupRecyclerView; scrollToPurchaseButtonAndDisplayShowcase reads it, so that
     * method must not run before setup or the lateinit access throws.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun getScreenNameRes(): Int {
        return R.string.screen_post
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_single_post
    }

    /**
     * Pull-to-refresh is active only with a business id; otherwise it is disabled, since there is
     * no paged list to reload.
     */
    override fun initViews(v: View, savedInstanceState: Bundle?) {
        if (viewModel.hasBusinessId())
            v.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
                .setOnRefreshListener { resetPosts() }
        else
            v.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).disable()
    }

    /**
     * Page 1 rebuilds the list and puts the header before the second post, so it appears only if
     * page 1 has two or more posts; for example [A, B, C] gives A, header, B, C. The last PostItem
     * argument is false for the first post of every call, including the first post of a later
     * page.
     */
    private fun addPosts(posts: ArrayList<JPost>) {
        if (viewModel.page == 1)
            postsGroup.clear()
        posts.forEachIndexed { index: Int, post: JPost ->
            if (viewModel.page == 1 && index == 1)
                postsGroup.add(SearchHeaderItem(getLocalizedString(R.string.msg_other_posts_of_business)))
            postsGroup.add(PostItem(this, post, PostActionsPresenter(this, viewModel), index != 0))
        }
    }

    /**
     * Setting reachedLastPage to false re-enables paging, because the scroll listener loads only
     * while reachedLastPage is false.
     */
    private fun resetPosts() {
        viewModel.posts.clear()
        viewModel.reachedLastPage = false
        viewModel.page = 1
        viewModel.loadPosts()
    }

    /**
     * The cover view is attached to the activity's main container, so the activity must be
     * present; the lambda adds a layout listener that keeps trying to reach the purchase button.
     */
    private fun showShowcase() {
        val rootView = activity!!.findViewById<ConstraintLayout>(R.id.activity_main_container)
        val showcaseController = app.showcase.ui.ShowcaseController(rootView, (activity as BaseActivity).buildTutorialParams())

        showcaseController.toggleCoverView(
            appContext!!,
            ShowcaseProvider.ShowcaseScenario.SINGLE_POST_FRAGMENT,
            !viewModel.showcaseShown
        ) {
                // This runs on every layout pass of the screen's view until isPurchaseVisible turns
                // true, then the listener removes itself.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener can fire when the fragment has no view, and the scroll
                        // routine calls requireView, which would throw.
                        if (view == null) return
                        if (!isPurchaseVisible)
                            scrollToPurchaseButtonAndDisplayShowcase()
                        else
                            view?.findViewById<RecyclerView>(R.id.recyclerView)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                })
            }

    }

    /**
     * postId has no fallback and may become null, while postIdc and businessId fall back to an
     * empty string when arguments are missing.
     */
    private fun readArguments() {
        viewModel.postId = arguments?.getString(ARG_KEY_POST_ID, "")
        viewModel.postIdc = arguments?.getString(ARG_KEY_POST_IDC, "") ?: ""
        viewModel.businessId = arguments?.getString(ARG_KEY_BUSINESS_ID, "") ?: ""
    }

    /**
     * Used only for the single-post case: addPosts has already filled the items, so this just
     * refreshes the adapter when the wrapped list is non-empty.
     */
    private fun observePostsList() {
        viewModel.postsLive?.observe(this, Observer { postArrayResponse: JResponse<JResPostArray> ->
            val posts = postArrayResponse.result?.data
            if (posts != null && !posts.isEmpty()) {
                adapter.notifyAdapterDataSetChanged()
            }
        })
    }

    private fun observePostResponse() {
        viewModel.businessRepository
            .postResponseLive
            .observe(this, Observer { response ->
                if (response?.result != null) {
                    // The presenter gets the post before selectedPost is set, and the paging code
                    // below relies on selectedPost being non-null.
                    eventHandler?.preparePost(response.result!!.post)
                    viewModel.selectedPost = response.result!!.post
                    // With a business id, posts are paged from the feedRepository live data. Without one,
                    // the list holds only the selected post, wrapped in a MutableLiveData of the
                    // same response shape.
                    if (viewModel.hasBusinessId()) {
                        // postsLive must be assigned before observePostItems, which calls observe
                        // through a safe call and would attach nothing while it is null.
                        viewModel.postsLive = viewModel.feedRepository?.postsLiveData
                        observePostItems()
                        viewModel.loadPosts()
                    }
                    else {
                        viewModel.posts.clear()
                        viewModel.posts.add(viewModel.selectedPost!!)
                        addPosts(viewModel.posts)
                        // Assigned and filled before observePostsList for the same reason; the
                        // observer receives the value once the lifecycle is active.
                        viewModel.postsLive = MutableLiveData()
                        viewModel.postsLive?.value = JResponse(0, "", JResPostArray(viewModel.posts))
                        observePostsList()
                    }

                    val post = viewModel.selectedPost
                    // The showcase only runs for posts that can be bought, because it targets the
                    // purchase button.
                    if (post != null && post.isBuyEnabled()) {
                        showShowcase()
                    }
                }

                // This runs whether or not the response had a result, so the progress overlay is
                // hidden about 500 ms later, if the view is still there.
                lifecycleScope.launchWhenCreated {
                    delay(500)
                    view
                        ?.findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container)
                        ?.gone()
                }

            })
    }

    /**
     * Handles every page result: it stops the refresh indicator, merges posts, and decides when
     * paging ends.
     */
    private fun observePostItems() {
        viewModel
            .postsLive
            ?.observe(this, Observer { postArrayResponse: JResponse<JResPostArray> ->
                view
                    ?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
                    ?.isRefreshing = false
                val posts = postArrayResponse.result?.data
                if (posts != null && !posts.isEmpty()) {

                    lifecycleScope.launchWhenStarted {
                        withContext(Dispatchers.Main) {
                            // Runs on the main dispatcher once the fragment is started; the data
                            // is non-null here because of the check above.
                            eventHandler?.preparePosts(postArrayResponse.result?.data!!)
                        }
                    }

                    val resultPosts = postArrayResponse.result?.data!!
                    // When isEndOfList is true for the filtered page, nothing is added and only
                    // the adapter is refreshed.
                    if (viewModel.isEndOfList(viewModel.withoutSelectedPost(resultPosts)))
                        adapter.notifyAdapterDataSetChanged()
                    else {
                        if (viewModel.page == 1)
                            // Page 1 puts the selected post first, then the page without it, and
                            // rebuilds all items; later pages append only the new posts.
                            viewModel.posts.add(viewModel.selectedPost!!)
                        val newPosts = viewModel.withoutSelectedPost(postArrayResponse.result?.data!!)
                        viewModel.posts.addAll(newPosts)

                        // The tracker gets the whole accumulated list after every page, not just
                        // the new posts.
                        viewModel.seenFeedTracker.setPosts(viewModel.posts)

                        if (viewModel.page == 1)
                            addPosts(viewModel.posts)
                        else
                            addPosts(newPosts)
                    }
                } else {
                    /**
                     * means we have loaded all data available.
                     */
                    if (viewModel.page == 1) {
                        viewModel.posts.add(viewModel.selectedPost!!)
                        addPosts(viewModel.posts)
                    }
                    if (viewModel.posts.isNotEmpty()) {
                        adapter.notifyAdapterDataSetChanged()
                    }
                    // An empty page sets reachedLastPage to true, which stops the scroll listener from
                    // requesting further pages.
                    if (posts != null && posts.size == 0)
                        viewModel.reachedLastPage = true
                }
            })
    }

    /**
     * Finds the purchase button in the first list child, scrolls it into view with a 20 dp margin,
     * and waits 300 ms before checking it. Example: with a screen height of 2000, a button top of
     * 1900, a height of 120 and an offset of 40 px, 2060 ≥ 2000, so it scrolls by 60.
     */
    private fun scrollToPurchaseButtonAndDisplayShowcase() {
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            // Scroll to purchase button
            val v = requireView().findViewById<RecyclerView>(R.id.recyclerView).findChildView(linearLayoutManager, 0, R.id.btn_purchase)
            if (v != null) {
                val intArr = v.getLocationOnScreen()
                val screenHeight = v.screenHeightPixels
                val offset = 20.dpToPx()
                if (intArr[1] + v.height + offset >= screenHeight) {
                    requireView().findViewById<RecyclerView>(R.id.recyclerView)
                        .smoothScrollBy(0, intArr[1] + v.height + offset - screenHeight)
                }

                // Wait for the scroll, then show the showcase only if the button is fully on screen
                delay(300)
                val pos = v.getLocationOnScreen()[1] + v.height
                // The button's bottom must lie between 1 and the screen height; otherwise no
                // showcase is scheduled, but isPurchaseVisible is still set.
                if (pos >= 1 && screenHeight >= pos) {
                    purchaseView = v
                    showPostWithDelay()
                }
                isPurchaseVisible = true
            }

            // When the button cannot be found after an earlier attempt succeeded, the cover view
            // is removed from the activity container. When it was never found, nothing happens and
            // the next layout pass tries again.
            if (isPurchaseVisible && v == null) {
                app.showcase.ui.ShowcaseController.removeCoverView(
                    activity!!.findViewById<ConstraintLayout>(R.id.activity_main_container))
            }
        }
    }

    /**
     * Loads the next page when scrolling down, no refresh is running, the last item is in view and
     * paging has not ended. Example: 5 children with the first visible at 10 and 15 items gives 15
     * ≥ 15, so it loads. Setting isRefreshing to true blocks repeated loads until observePostItems
     * clears it.
     */
    private fun setupScrollListener() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (dy > 0) {
                    val visibleItemCount = layoutManager!!.childCount
                    val totalItemCount = layoutManager.itemCount
                    val pastVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    if ((view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh))?.isRefreshing == false) {
                        if (visibleItemCount + pastVisibleItem >= totalItemCount)
                            if (!viewModel.reachedLastPage) {
                                (requireView()
                                        .findViewById<SwipeRefreshLayout>(R.id.swipe_refresh))
                                        .isRefreshing = true
                                viewModel.page++
                                viewModel.loadPosts()
                            }
                    }
                }
            }
        })
        // A second, separate listener lets seenFeedTracker follow which posts scroll past.
        requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(viewModel.seenFeedTracker.scrollListener)
    }

    /**
     * Hides the keyboard, then runs the showcase 1000 ms later through pendingAction on
     * mainHandler.
     */
    private fun showPostWithDelay() {
        view?.hideSoftInput()
        pendingAction = Runnable {
            displayShowcase(ShowcaseProvider.ShowcaseScenario.SINGLE_POST_FRAGMENT, onShowcaseDisplayed = {
                // showcaseShown is set from this callback and passed negated to
                // showcaseController.toggleCoverView in showShowcase.
                viewModel.showcaseShown = true
            })
        }
        mainHandler.postDelayed(pendingAction!!, 1000)
    }

    /**
     * Must run after readArguments, because hasBusinessId decides whether paging is attached.
     */
    private fun setupRecyclerView() {
        linearLayoutManager = LinearLayoutManager(activity)
        requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
            .apply {
                layoutManager = linearLayoutManager
                adapter = this@SinglePostFragment.adapter
            }
        // Infinite scroll is attached only with a business id, matching the swipe-to-refresh setup in
        // initViews.
        if (viewModel.hasBusinessId())
            setupScrollListener()
    }

    override fun onPause() {
        super.onPause()
        // Lets the presenter react to the pause after the base class has handled it.
        eventHandler?.onPause()
    }

    /**
     * Positions count every adapter item, including the header; Unit is passed as a non-null
     * payload to the item's bind.
     */
    fun notifyItemChanged(position: Int) {
                adapter.notifyAdapterItemChanged(position, Unit)
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {

            else -> {}
        }
    }

    /**
     * The setup entry point: a new presenter is created and its observers are registered before
     * any loading starts.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        eventHandler = FeedPostPresenter(this, viewModel, true)
        observePostResponse()
        eventHandler?.observeBookmarkState()
        eventHandler?.observeLikeState()
        eventHandler?.observeDialogEvents()
        eventHandler?.observeSeenFeeds()

        viewModel.seenFeedTracker.sourceType = SeenFeedTracker.SourceType.SOURCE_TYPE_SINGLE_POST

        // readArguments must run before setupRecyclerView, which checks hasBusinessId() to decide on
        // paging.
        readArguments()
        setupRecyclerView()

        // Shown here and hidden about 500 ms after the post response arrives in
        // observePostResponse.
        requireView()
            .findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container)
            .visibility = View.VISIBLE
        // The result arrives through businessRepository.postResponseLive, which
        // observePostResponse is already watching.
        viewModel.loadPost()
    }


    companion object {

        private const val ARG_KEY_POST_ID = "bundle_key_post_id"
        private const val ARG_KEY_POST_IDC = "bundle_key_post_idc"
        private const val ARG_KEY_BUSINESS_ID = "bundle_key_business_id"

        /**
         * The defaults mean all three keys are always present in the arguments, even when the
         * caller passes nothing.
         */
        fun newInstance(
            postId: String = "",
            postIdc: String = "",
            businessId: String = ""
        ): SinglePostFragment {
            val fragment = SinglePostFragment()
            val args = Bundle()
            args.putString(ARG_KEY_POST_ID, postId)
            args.putString(ARG_KEY_POST_IDC, postIdc)
            args.putString(ARG_KEY_BUSINESS_ID, businessId)
            fragment.arguments = args
            return fragment
        }
    }

}
