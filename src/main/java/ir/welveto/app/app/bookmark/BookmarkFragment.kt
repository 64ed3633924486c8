/*
 * Shows the user's bookmarked posts as a paged, pull-to-refresh list. initViews wires the
 * observers and adapter, then asks for page 1 if the view model holds no page yet. Load-more
 * scrolling and pull-to-refresh also call requestPage, and each answer arrives through
 * observeBookmarkList. That observer merges pages into two parallel lists, viewModel.feedItems and
 * the adapter's items, and updates both together. Bookmark toggles, from LiveData or message
 * events, prune both lists to posts still bookmarked.
 */
package ir.welveto.app.app.bookmark

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyMaterialIconButton
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.feed.FeedPostPresenter
import ir.welveto.app.app.feed.PostActionsPresenter
import ir.welveto.app.app.feed.home.FeedAdapter
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.util.addScrollToTopButton
import ir.welveto.app.util.getColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.android.viewmodel.ext.android.viewModel

class BookmarkFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
   private val viewModel: BookmarkViewModel by viewModel()
   private var adapter: FeedAdapter? = null

   override fun getScreenNameRes(): Int = R.string.screen_bookmarks
   override fun getTitleRes(): Int = R.string.title_bookmark

   override fun getLayoutId(): Int = R.layout.fragment_bookmark

   private fun observeBookmarkList() {
      viewModel.feedItemsLive?.observe(viewLifecycleOwner, Observer {
         if (it != null && it.isNotEmpty()) {
            // prepareFeedItems runs on Default only while the fragment is started, and the merge
            // below does not wait for it.
            lifecycleScope.launchWhenStarted {
               withContext(Dispatchers.Default) {
                  eventHandler?.prepareFeedItems(
                     it,
                     EmptyCallback
                  )
               }
            }

            // A page ending with the item already shown last only replaces the list on the first page
            if (viewModel.feedItems.size <= 0 || viewModel.feedItems[viewModel.feedItems.size - 1].post?.id != it[it.size - 1].post?.id) {
               // Example: the list ends with post 42 and page 2 ends with post 57, so page 2 is
               // appended; on page 1 both lists are cleared first.
               if (viewModel.page == 1) {
                  viewModel.feedItems.clear()
                  adapter?.items?.clear()
               }
               viewModel.feedItems.addAll(it)
               adapter?.items?.addAll(it)
            } else if (viewModel.page == 1) {
               // A later page ending with the same post is skipped, so one page delivered twice
               // adds no duplicate rows.
               viewModel.feedItems.clear()
               viewModel.feedItems.addAll(it)
               adapter?.items?.clear()
               adapter?.items?.addAll(viewModel.feedItems)
            }
            // The placeholder is turned off before requests in onRefresh and initViews, so the
            // empty-state view appears only once an answer has come.
            adapter?.showEmptyPlaceholder = true
            bindAdapter()

            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
         } else {
            // A running spinner means this empty answer follows a request that raised page, so
            // page is stepped back.
            if (view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing == true) {
               view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
               // Example: load-more raised page from 3 to 4 and got nothing, so it returns to 3;
               // an empty refresh drops it from 1 to 0.
               viewModel.page--
            }

            // Reached after an empty first page: both lists are emptied and the placeholder is
            // shown, while a null value skips this.
            if (viewModel.page <= 0 && it != null && it.size == 0) {
               viewModel.feedItems.clear()
               adapter?.items?.clear()
               adapter?.showEmptyPlaceholder = true
               bindAdapter()
            }

            // An empty page ends paging: isLastPage stays true until onRefresh resets it, so
            // scrolling requests nothing more.
            if (it != null && it.size == 0) {
               viewModel.isLastPage = true
            }

            if (adapter?.items?.isNotEmpty() == true) {
               adapter?.notifyDataSetChanged()
            }
         }
      })
   }

   private fun observeBookmarkToggle() {
      viewModel.bookmarkStateLive?.observe(viewLifecycleOwner, Observer {
         if (it != null && viewModel.pendingBookmarkId != null) {
            filterBookmarkedItems()
         }
      })
   }

   private fun filterBookmarkedItems() {
      if (viewModel.feedItems.isNotEmpty()) {
         // Keeps items whose post reports isBooked true, as a new ArrayList that replaces
         // feedItems, and the adapter's list is refilled from it.
         viewModel.feedItems = viewModel.feedItems.filter { it.post?.isBooked!! }.toCollection(ArrayList())
         adapter?.items?.clear()
         adapter?.items?.addAll(viewModel.feedItems)
      }
      // Set even when no item is left, so unbookmarking the last post shows the empty state.
      adapter?.showEmptyPlaceholder = true
      bindAdapter()
   }

   private fun attachLoadMoreListener() {
      requireView().findViewById<RecyclerView>(R.id.rv_bookmark).addOnScrollListener(object : RecyclerView.OnScrollListener() {
         override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int
         ) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

            if (dy > 0) {
               // Only downward scrolls reach this check.
               val visibleItemCount = layoutManager!!.childCount
               val totalItemCount = layoutManager.itemCount
               val firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition()

               if (view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing == false) {
                  // Loads more when the last visible row is within six of the end: 5 rows visible
                  // from position 10 of 20 gives 5 + 10 + 6 = 21 >= 20, while from position 8 it
                  // is 19, so nothing loads.
                  if (visibleItemCount + firstVisibleItemPos + 6 >= totalItemCount) {
                     if (!viewModel.isLastPage) {
                        // The spinner blocks further triggers until an answer clears it, and tells
                        // observeBookmarkList to undo this increment if the answer is empty.
                        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
                        viewModel.page += 1

                        viewModel.requestPage(viewModel.page)
                     }
                  }
               }


            }
         }
      })
   }

   /**
    * The adapter is created once; later calls attach it to a recreated list view and redraw.
    */
   private fun bindAdapter() {
      if (adapter == null) {
         requireView().findViewById<RecyclerView>(R.id.rv_bookmark).apply {
            layoutManager = LinearLayoutManager(requireView().context)

            // Inside apply this sets the list's adapter, and also keeps the same instance in the
            // fragment's field.
            adapter = FeedAdapter(
               this@BookmarkFragment,
               feedAction = PostActionsPresenter(this@BookmarkFragment, viewModel),
               context = requireContext(),
               emptyTextRes = R.string.bookmark_err_no_item,
               emptyIconRes = R.string.icon_bookmark_full
            ).also { this@BookmarkFragment.adapter = it }
         }
      } else {
         // The identity check leaves the layout manager and scroll position alone when the list
         // already shows this adapter.
         view?.findViewById<RecyclerView>(R.id.rv_bookmark)?.let { list ->
            if (list.adapter !== adapter) {
               list.layoutManager = LinearLayoutManager(list.context)
               list.adapter = adapter
            }
         }
         adapter?.notifyDataSetChanged()
      }
   }

   override fun onRefresh() {
      // Page 1 makes the answer replace the list, and clearing isLastPage lets load-more work
      // again after an empty page.
      viewModel.page = 1
      viewModel.isLastPage = false
      adapter?.showEmptyPlaceholder = false
      viewModel.requestPage(viewModel.page)
   }

   override fun getStatusBarColor() = ContextCompat.getColor(requireContext(), R.color.background_orange)

   override fun onMessageEvent(event: MessageEvent) {
      super.onMessageEvent(event)
      when (event.type) {
         MessageType.BOOKMARK_TOGGLED -> {
            filterBookmarkedItems()
         }
         else -> {}
      }
   }

   override fun setupBackKeyListener() {
      super.setupBackKeyListener()
      requireView().findViewById<RecyclerView>(R.id.rv_bookmark).addScrollToTopButton(requireView().findViewById<MyMaterialIconButton>(R.id.scroll_button))
   }

   override fun initViews(view: View, savedInstanceState: Bundle?) {
      // Created first, since the observers registered below call into it.
      eventHandler = FeedPostPresenter(this, viewModel, false)
      requireView().findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container).setBackgroundColor(getColor(requireContext(), R.color.background_orange))

      observeBookmarkList()
      eventHandler?.observeBookmarkState()
      observeBookmarkToggle()
      eventHandler?.observeLikeState()

      eventHandler?.observeDialogEvents()
      bindAdapter()
      attachLoadMoreListener()

      requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(this)



      // page stays 0 before the first request and after an empty first page; otherwise a rebuilt
      // view reuses the pages already held.
      if (viewModel.page == 0) {
         viewModel.page = 1
         adapter?.showEmptyPlaceholder = false
         viewModel.requestPage(viewModel.page)
         requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
      }
   }
}
