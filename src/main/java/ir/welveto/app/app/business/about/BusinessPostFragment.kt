/*
 * Shows one business's posts in a RecyclerView that switches between a three-per-row grid and a
 * one-per-row list, and loads more pages from BusinessDetailViewModel as the user scrolls down.
 * resetShowcase reads the arguments, starts the FeedPostPresenter observers, builds the adapter
 * over viewModel.posts, installs the layout, scroll and sort handlers, and requests page 1 if no
 * page has been requested yet. Each page response comes back through observePostListData, which
 * merges it into viewModel.posts, updates page and endReached, and notifies the adapter. The
 * spanCount field, shared by setupGridLayout and refreshAdapter, sets the visible mode. The host
 * fragment gets scroll-button and item clicks through Listener, which attachListener must set
 * before they fire, because the field is lateinit.
 */
package ir.welveto.app.app.business.about

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessdetail.BusinessDetailViewModel
import ir.welveto.app.app.businessdetail.sections.PostListAdapter
import ir.welveto.app.app.components.MyGridLayoutManager
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMaterialIconButton
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.createpost.SinglePostFragment
import ir.welveto.app.app.feed.FeedPostPresenter
import ir.welveto.app.app.feed.PostActionsPresenter
import ir.welveto.app.helpers.SeenFeedTracker
import ir.welveto.app.util.Callback
import ir.welveto.app.util.addScrollToTopButton
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toDynamicString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BusinessPostFragment : BaseFragment() {

    private lateinit var adapter: PostListAdapter
    /**
     * Spans each item takes in the 3-span grid: 3 shows one item per row and 1 shows three. The
     * SpanSizeLookup reads it and refreshAdapter sets it.
     */
    private var spanCount: Int = 3

    private lateinit var listener: Listener
    private var businessId: String = ""
    private var businessIdc: String = ""
    /**
     * Becomes true once the user taps a sort icon, and it is never reset. After that, a fresh
     * page-1 load no longer forces grid mode.
     */
    private var sortPending = false
    private var scrollButtonUp = false
    val viewModel: BusinessDetailViewModel by lazy {
        ViewModelProviders.of(this)[BusinessDetailViewModel::class.java]
    }

    override fun getScreenNameRes() = R.string.screen_business_post

    override fun getNavigationMode() = View.VISIBLE

    override fun getLayoutId() = R.layout.fragment_business_post

    override fun initViews(view: View, savedInstanceState: Bundle?) {
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // newInstance always puts both ids into the arguments. If they are missing, the !! throws
        // here.
        businessId = arguments?.getString("bundle_key_business_id")!!
        businessIdc = arguments?.getString("bundle_key_business_idc")!!
        scrollButtonUp = arguments?.getBoolean("bundle_key_scroll_button_up", true) ?: true
        eventHandler = FeedPostPresenter(this, viewModel, true)
        eventHandler?.observeBookmarkState()
        eventHandler?.observeLikeState()
        eventHandler?.observeDialogEvents()
        eventHandler?.observeSeenFeeds()
        viewModel.seenFeedTracker.sourceType = SeenFeedTracker.SourceType.SOURCE_TYPE_BUSINESS

        observePostListData()

        // The adapter must exist before setupSortButtons runs, because applyGridMode reads and
        // writes adapter.useSmallLayout.
        adapter = PostListAdapter(viewModel.posts, this, PostActionsPresenter(this, viewModel))
        setupGridLayout()
        setupScrollListener()
        setupSortButtons()

        val rvPostList = requireView().findViewById<RecyclerView>(ResourceIds.rv_business_detail)
        rvPostList.adapter = adapter
        // Page 0 means nothing has been requested yet, so the
        // first request is page 1 and each qualifying scroll increments it.
        if (viewModel.page == 0) {
            viewModel.page = 1
            requireView().findViewById<View>(ResourceIds.progress_layout_container).makeVisible()
            viewModel.loadPosts(businessId, businessIdc, viewModel.page)
        }
        // When set, the scroll button's bottom margin becomes 75dp, which raises it above the
        // bottom edge.
        if (scrollButtonUp) {
            val scrollButton =
                requireView().findViewById<MyMaterialIconButton>(
                    ResourceIds.scroll_button)
            val params = scrollButton.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = dpToPx(75)
            requireView().findViewById<MyMaterialIconButton>(ResourceIds.scroll_button).layoutParams = params

        }
        // The scroll-to-top button calls back into listener.onScrollButtonClick, so attachListener
        // must have stored a Listener before the first tap.
        requireView().findViewById<RecyclerView>(ResourceIds.rv_business_detail)
            .addScrollToTopButton(requireView().findViewById<MyMaterialIconButton>(ResourceIds.scroll_button), object : Callback {
                override fun run() {
                    listener.onScrollButtonClick()
                }
            })
    }

    companion object {
        /**
         * Packs both ids and the scroll-button flag into the arguments that resetShowcase reads
         * back. The flag defaults to true if it is absent.
         */
        fun newInstance(businessId: String, businessIdc: String, scrollButtonUp: Boolean): BusinessPostFragment {
            val fragment = BusinessPostFragment()
            val bundle = Bundle()
            bundle.putString("bundle_key_business_id", businessId)
            bundle.putString("bundle_key_business_idc", businessIdc)
            bundle.putBoolean("bundle_key_scroll_button_up", scrollButtonUp)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Passes the pause on to the presenter created in resetShowcase. Before that point
        // eventHandler may be null, and the call is skipped.
        eventHandler?.onPause()
    }

    private fun setupSortButtons() {
        // Colours the icons to match the adapter's current mode. A tap on the grid icon selects
        // the small layout (spanCount 1, three per row), and a tap on the list icon selects one
        // per row.
        applyGridMode(adapter.useSmallLayout)
        requireView().findViewById<MyIconTextView>(ResourceIds.ic_gird_sort).setOnClickListener {
            sortPending = true
            applyGridMode(true)
            refreshAdapter()
        }
        requireView().findViewById<MyIconTextView>(ResourceIds.ic_list_sort).setOnClickListener {
            sortPending = true
            applyGridMode(false)
            refreshAdapter()
        }
    }

    /**
     * hideCaption true means the small grid layout. This only sets the adapter flag and the icon
     * colours (orange for the active icon, gray for the other), so callers run refreshAdapter to
     * update spanCount.
     */
    private fun applyGridMode(hideCaption: Boolean) {
        adapter.useSmallLayout = hideCaption
        val context = context!!
        val gridIcon = requireView().findViewById<MyIconTextView>(ResourceIds.ic_gird_sort)
        val listIcon = requireView().findViewById<MyIconTextView>(ResourceIds.ic_list_sort)
        if (hideCaption) {
            gridIcon.setTextColor(ContextCompat.getColor(context, R.color.text_orange))
            listIcon.setTextColor(ContextCompat.getColor(context, R.color.text_grayDark_grayLight))
        } else {
            gridIcon.setTextColor(ContextCompat.getColor(context, R.color.text_grayDark_grayLight))
            listIcon.setTextColor(ContextCompat.getColor(context, R.color.text_orange))
        }

    }

    private fun setupScrollListener() {
        requireView().findViewById<RecyclerView>(ResourceIds.rv_business_detail)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val manager =
                    recyclerView.layoutManager as GridLayoutManager?
                // check for scroll down
                if (dy > 0) {
                    // Only downward scrolls can trigger a load. Example: with 30 items, the first
                    // visible at 18 and 6 children visible, 6 + 18 + 6 = 30 >= 30, so the next
                    // page is requested six items before the end.
                    val visibleItemCount = manager!!.childCount
                    val totalItemCount = manager.itemCount
                    // Do pagination.. i.e. fetch new data

                    if (visibleItemCount + manager.findFirstVisibleItemPosition() + 6 >= totalItemCount) {
                        // After an empty page endReached stays true, so no further pages are
                        // requested.
                        if (!viewModel.endReached) {
                            // page is incremented before the request. An empty or null response
                            // decrements it again in the observer.
                            viewModel.page++
                            viewModel.loadPosts(businessId, businessIdc, viewModel.page)
                        }
                    }
                }
            }
        })
        // A second listener is added so the seen-feed tracker sees the same scroll events.
        requireView().findViewById<RecyclerView>(ResourceIds.rv_business_detail).addOnScrollListener(viewModel.seenFeedTracker.scrollListener)
    }

    private fun observePostListData() {
        // If postsLive is null, no observer is registered and no page ever reaches the list.
        viewModel.postsLive?.observe(this, Observer { response ->
            requireView().findViewById<View>(ResourceIds.progress_layout_container).gone()
            requireView().findViewById<View>(ResourceIds.cvg_post_header).makeVisible()
            // A null result, null data or empty data all take this branch, but only non-null empty
            // data sets endReached.
            if ((response.result == null || response.result!!.data.isNullOrEmpty())) {
                // An empty page sets endReached so scrolling stops requesting more. The decrement
                // below undoes the scroll increment, so page stays at the last page that
                // returned posts; a null result is decremented too.
                if (response.result != null && response.result!!.data != null && response.result!!.data!!.isEmpty())
                    viewModel.endReached = true
                viewModel.page--
                if (viewModel.posts?.isNotEmpty() == true)
                    adapter.notifyDataSetChanged()
                else
                    requireView().findViewById<View>(ResourceIds.cvg_post_header).gone()
                // With no posts at all, a grid-mode adapter is switched back to list mode, and
                // refreshAdapter sets spanCount to 3.
                if (viewModel.posts.size == 0) {
                    if (adapter.useSmallLayout) {
                        adapter.useSmallLayout = false
                        refreshAdapter()
                    }
                }
                return@Observer
            }

            // preparePosts runs on the main dispatcher once the lifecycle is at least CREATED,
            // separately from the list update below.
            lifecycleScope.launchWhenCreated {
                withContext(Dispatchers.Main) {
                    eventHandler?.preparePosts(response.result!!.data!!)
                }
            }

            val data = response.result!!.data
            // If the incoming page ends with the same id as the held list, it is treated as a
            // repeat. Page 1 replaces the list, and any later page adds nothing. Example: the list
            // ends in id p9 and page 3 also ends in p9, so nothing is appended.
            if (viewModel.posts.size > 0 &&
                viewModel.posts[viewModel.posts.size - 1].id == data!![data.size - 1].id) {
                if (viewModel.page == 1) {
                    viewModel.posts.clear()
                    viewModel.posts.addAll(data)
                    viewModel.seenFeedTracker.setPosts(viewModel.posts)
                }
            } else {
                // A new page 1 clears the old list. Unless the user has picked a mode, it defaults
                // to the grid (small layout).
                if (viewModel.page == 1) {
                    viewModel.posts.clear()
                    if (!sortPending) {
                        adapter.useSmallLayout = true
                        applyGridMode(adapter.useSmallLayout)
                        refreshAdapter()
                    }

                }
                viewModel.posts.addAll(data!!)
                viewModel.seenFeedTracker.setPosts(viewModel.posts)
            }

            // The header count is updated only when the response carries a count, using the
            // localized format string.
            val count = response.result!!.count
            count?.let {
                requireView().findViewById<MyMediumTextView>(ResourceIds.tv_business_post_count).text = String.format(getLocalizedString(R.string.business_title_post_list).toDynamicString(context!!), it.toInt())
            }

            adapter.notifyDataSetChanged()
        })
    }

    private fun setupGridLayout() {
        val layoutManager = MyGridLayoutManager(view?.context, 3)
        layoutManager.setLayoutDirection(MyGridLayoutManager.LayoutDirectionMode.ALWAYS_LTR)
        // The lookup reads spanCount on every call, so changing the field and notifying the items
        // switches the layout without creating a new manager.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return spanCount
            }
        }
        val homeFeedRecyclerView = requireView().findViewById<RecyclerView>(ResourceIds.rv_business_detail)
        homeFeedRecyclerView.layoutManager = layoutManager
    }

    /**
     * Maps the adapter's mode to a span size. Notifying every item makes the grid re-query spans
     * and rebind items with the current layout flag.
     */
    fun refreshAdapter() {
        spanCount = if (adapter.useSmallLayout) {
            1
        } else {
            3
        }
        adapter.notifyItemRangeChanged(0, adapter.getItemCount())
    }


    /**
     * Only fragments that implement Listener are stored. Any other fragment is ignored, and the
     * lateinit field stays unset.
     */
    fun attachListener(fragment: Fragment) {
        if (fragment is Listener) {
            listener = fragment
        }
    }

    fun notifyItemSelected(position: Int) {
        // Forwards the selected position to the host fragment.
        listener?.onItemClick(position)
    }

    fun openPostDetail(postId: String) {
        // Opens the single-post screen and passes along this fragment's business id.
        push(SinglePostFragment.newInstance(postId, businessId = businessId))
    }

    /**
     * The host fragment implements this to receive scroll-button clicks and item selections
     * forwarded by this fragment.
     */
    interface Listener {
        fun onScrollButtonClick()
        fun onItemClick(position: Int)
    }
}
