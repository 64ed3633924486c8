/*
 * Shows post search results as a paged feed. A suggest arriving from the SearchViewModel (shared
 * through the parent fragment) resets paging and starts a search. Each result list delivered on
 * feedItemsLive is merged into viewModel.feedItems, which the FeedAdapter displays directly.
 * Scrolling down near the end requests the next page, with loading and endReached preventing
 * repeated requests. Everything is wired up in resetShowcase, and a change of sort options
 * restarts the search from page 1.
 */
package ir.welveto.app.app.search

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.welveto.app.R
import ir.welveto.app.app.ui.search.SearchViewModel
import ir.welveto.app.ScrollDirectionListener
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.broadcast.completion.BroadcastRequestFragment
import ir.welveto.app.app.components.widgets.smartrecyclerview.SmartRecyclerView
import ir.welveto.app.app.feed.FeedPostPresenter
import ir.welveto.app.app.feed.ItemStateListener
import ir.welveto.app.app.feed.PostActionsPresenter
import ir.welveto.app.app.feed.home.FeedAdapter
import ir.welveto.app.helpers.SeenFeedTracker
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.JSearchSuggest
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchPostFragment : BaseFragment(), ItemStateListener {
    //vars
    private var page = 0
    /**
     * Set when a page after the first comes back empty; it blocks further scroll loads until
     * resetPaging clears it.
     */
    private var endReached = false
    /**
     * Set when a request is sent and cleared by every emission of feedItemsLive, so the scroll
     * listener fires at most one request at a time.
     */
    private var loading = false
    /**
     * Lazily resolved from the parent fragment's store, so this throws if the fragment is not
     * nested in another fragment.
     */
    val viewModel: SearchViewModel by lazy { ViewModelProviders.of(parentFragment!!).get(SearchViewModel::class.java) }
    /**
     * Created once by setupRecyclerView and bound to viewModel.feedItems itself, so edits to that
     * list become visible after notifyDataSetChanged.
     */
    private var adapter: FeedAdapter? = null

    private fun observeFeedList() {
        // feedItemsLive is nullable, and if it is null no observer is registered at all.
        viewModel.feedItemsLive?.observe(this, Observer<ArrayList<JFeedItem>> { apiFeedItems ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).gone()
            setLoading(false)

            if (apiFeedItems?.isNotEmpty() == true) {
                // Same last post as the current list: only a first-page reload replaces the items
                if (viewModel.feedItems.size > 0 && viewModel.feedItems[viewModel.feedItems.size - 1].post?.id == apiFeedItems[apiFeedItems.size - 1].post?.id) {
                    // A page other than the first whose last post matches the current last post is
                    // ignored, such as the same page being delivered twice.
                    if (page == 1) {
                        viewModel.feedItems.clear()
                        viewModel.feedItems.addAll(apiFeedItems)
                        viewModel.seenFeedTracker.updateFeedItems(viewModel.feedItems)
                    }
                } else {
                    // Page 1 replaces the list and any later page appends to it; for example, page
                    // 3 adds its items after those of pages 1 and 2.
                    if (page == 1) viewModel.feedItems.clear()
                    viewModel.feedItems.addAll(apiFeedItems)
                    viewModel.seenFeedTracker.updateFeedItems(viewModel.feedItems)
                }

                // prepareFeedItems runs on the IO dispatcher, and its callback switches back to
                // Main before touching the RecyclerView; launchWhenStarted holds the work while
                // the fragment is below STARTED.
                lifecycleScope.launchWhenStarted {
                    withContext(Dispatchers.IO) {
                        eventHandler?.prepareFeedItems(apiFeedItems) {
                            launch(Dispatchers.Main) {
                                setupRecyclerView()
                            }
                        }
                    }
                }
                adapter?.showEmptyPlaceholder = true
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).gone()
            } else {
                // An empty page 1 clears the list and shows the empty placeholder, while an empty
                // later page marks the end of results.
                if (apiFeedItems != null && apiFeedItems.size == 0) {
                    if (page == 1) {
                        viewModel.feedItems.clear()
                        adapter?.showEmptyPlaceholder = true
                        setupRecyclerView()
                    } else setEndReached(true)
                }

                // A null emission counts as a failed request, so the page is stepped back and the
                // next scroll asks for the same page again. For example, if page 3 fails, page
                // becomes 2 and the next trigger requests 3.
                if (apiFeedItems == null || requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility == View.VISIBLE) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).gone()
                    if (apiFeedItems == null) page -= 1
                }

                if (!viewModel.feedItems.isNullOrEmpty()) adapter?.notifyDataSetChanged()
            }
        })
    }

    private fun observeSuggests() {
        viewModel.suggestLiveData.observe(this, Observer<JSearchSuggest> { jSearchSuggest ->
            searchFromSuggest(jSearchSuggest)
        })
    }


    /**
     * The parameter only decides whether the text is empty; the request itself is built from
     * viewModel.suggest and its service id.
     */
    private fun performSearch(suggest: JSearchSuggest, pageNumber: Int) {
        if (suggest.text.isNotEmpty()) {
            loading = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).makeVisible()
            viewModel.search(viewModel.suggest.text, viewModel.suggest.service?.id, pageNumber)
        } else {
            // Empty text sends no request; it resets paging and empties the shown list instead.
            resetPaging()
            viewModel.feedItems.clear()
            adapter?.notifyDataSetChanged()
        }
    }

    private fun resetPaging() {
        // Paging is 1-based, so the first request after a reset asks for page 1.
        page = 1
        endReached = false
        loading = false
    }


    private fun searchFromSuggest(suggest: JSearchSuggest) {
        resetPaging()
        performSearch(suggest, page)
    }

    private fun setupScrollListener() {

        requireView().findViewById<SmartRecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : ScrollDirectionListener() {
                override fun onHide() {
                    requireView().findViewById<LinearLayoutCompat>(R.id.linear_card).gone()
                }

                override fun onShow() {
                    requireView().findViewById<LinearLayoutCompat>(R.id.linear_card).makeVisible()
                }

                // Only downward scrolls (dy > 0) can trigger a load.
                override fun onScrollChanged(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                    if (dy > 0) {
                        val visibleItemCount = layoutManager!!.childCount
                        val totalItemCount = layoutManager.itemCount
                        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                        // Example: 5 visible children, first visible position 14 and 20 items give
                        // 5 + 14 + 1 = 20 >= 20, so the next page is requested.
                        if (!isLoading() && (visibleItemCount + firstVisibleItem + 1) >= totalItemCount) {
                            if (!isEndReached()) {
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
                                    .makeVisible()
                                // The page is incremented before the request, and the null-result
                                // path undoes this if the request fails.
                                page++
                                performSearch(viewModel.suggest, page)
                            }
                        }
                    }
                }
            })

        // A second listener reports scrolled items to the seen-feed tracker, separately from
        // paging.
        requireView().findViewById<SmartRecyclerView>(R.id.recyclerView)
            .addOnScrollListener(viewModel.seenFeedTracker.scrollListener)

    }

    private fun setupRecyclerView() {
        // The layout manager and adapter are set up only once; later calls just refresh the
        // existing adapter.
        if (adapter == null) {
            requireView().findViewById<SmartRecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(requireContext())

            adapter = FeedAdapter(
                this@SearchPostFragment,
                PostActionsPresenter(this@SearchPostFragment, viewModel),
                context!!,
                viewModel.feedItems,
                ItemStateListener.ExpandState.COLLAPSED,
                R.string.msg_empty_general
            )
            requireView().findViewById<SmartRecyclerView>(R.id.recyclerView).adapter = adapter

        } else adapter?.notifyDataSetChanged()
    }

    //    Lifecycle

    override fun onPause() {
        super.onPause()
        // Forwards pause to the presenter created in resetShowcase.
        eventHandler?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {}

    override fun resetShowcase() {
        super.resetShowcase()
        // The presenter is created before its observe calls and before any code path that calls
        // prepareFeedItems on it.
        eventHandler = FeedPostPresenter(this, viewModel, false)

        MySharedPref(activity?.application as Context)

        eventHandler?.observeBookmarkState()

        eventHandler?.observeLikeState()
        eventHandler?.observeDialogEvents()

        eventHandler?.observeSeenFeeds()

        // Marks seen-item reports from this screen as coming from search.
        viewModel.seenFeedTracker.sourceType = SeenFeedTracker.SourceType.SOURCE_TYPE_SEARCH

        observeSuggests()
        observeFeedList()
        setupRecyclerView()
        setupScrollListener()

        // Tapping the card pushes the broadcast request screen.
        requireView().findViewById<CardView>(R.id.card_whatDoYouNeed).setOnClickListener {
            push(BroadcastRequestFragment.newInstance(), false)
        }
    }

//    Getter-setters

    override fun getScreenNameRes(): Int = R.string.screen_search_post
    override fun getLayoutId(): Int = R.layout.fragment_post_search

    /**
     * Read by the scroll listener together with isLoading to decide whether to request another
     * page.
     */
    fun isEndReached() = endReached

    fun isLoading() = loading

    fun setEndReached(end: Boolean) {
        endReached = end
    }

    fun setLoading(isLoading: Boolean) {
        loading = isLoading
    }

    //    Impelemenatation of methods

    override fun onStateChanged(style: ItemStateListener.ExpandState) {}
    /**
     * The new sort pair is stored in the view model, and the current suggest is searched again
     * from page 1.
     */
    override fun onPairChanged(sortOptions: Pair<String, String>) {
        viewModel.pendingPair = sortOptions
        resetPaging()
        performSearch(viewModel.suggest, page)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).makeVisible()
    }

}
