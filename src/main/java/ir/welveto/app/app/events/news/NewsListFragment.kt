/*
 * Shows the news list of the selected business in a RecyclerView, paged through NewsViewModel and
 * fed by the repository's LiveData. resetShowcase wires the swipe-to-refresh, the recycler and the
 * observer, then calls reload, which requests page 1. Every result arrives through observeNews:
 * page 1 replaces the list and later pages are appended. NewsViewModel.page,
 * NewsViewModel.endReached and swipe_refresh.isRefreshing together decide when scrolling may
 * request the next page. Tapping an item opens its deep link or pushes a screen chosen by its
 * type, then marks the item seen in place.
 */
package ir.welveto.app.app.events.news

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessreview.ReviewTabsFragment
import ir.welveto.app.app.comment.CommentListFragment
import ir.welveto.app.app.createpost.SinglePostFragment
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.recycler.EmptyItem
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JNews
import ir.welveto.app.util.getColor
import ir.welveto.app.util.makeGone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_news_list.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 *
 * Fragment that handles showing all available [ir.welveto.app.models.JNews] items in the application.
 *
 * @see [NewsViewModel] for ViewModel
 */
class NewsListFragment : BaseFragment() {


    /**
     * Resolved lazily, so the view model is fetched from Koin on first access rather than at
     * construction.
     */
    private val newsViewModel: NewsViewModel by lazy {
        getViewModel<NewsViewModel>()
    }
    /**
     * Holds both NewsItem rows and the single EmptyItem row, so it is typed to IItem<*> and not to
     * NewsItem.
     */
    private val itemAdapter = ItemAdapter<IItem<*>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)


    override fun getTitleRes(): Int {
        return R.string.title_news
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_news_list
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_news
    }


    /**
     * Uses the same orange that initViews applies to the nav bar container.
     */
    override fun getStatusBarColor(): Int {
        return getColor(R.color.background_orange)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        simple_nav_bar_layout_container.setBackgroundColor(
            getColor(R.color.background_orange)
        )
    }


    /**
     * Shows the progress layout before the first load; only a Success or Error result in
     * observeNews hides it again.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        swipe_refresh.setOnRefreshListener {
            reload()
        }
        setupRecycler()
        observeNews()
        makeVisible(progress_layout_container)
        reload()
    }

    private fun showNews(list: ArrayList<JNews>) {

        // Page 1 means a fresh load from reload, so the current rows are cleared and the new list
        // replaces them.
        if (newsViewModel.page == 1) {
            itemAdapter.clear()
            //If the first item of the list is unseen, load the news items created before it.
            if (!list[0].seen) {
                val createdAt = list[0].createdAt
                if (createdAt != null) {
                    // Hands the first item's creation date to newsRepo.markNewsSeen through the
                    // view model.
                    newsViewModel.fetchNewsBefore(createdAt!!)
                }
            }
            //Clear the stored news of the selected business.
            newsViewModel.userRepo.clearNews(
                newsViewModel.userRepo.selectedBusiness?.id ?: ""
            )
        }

        // On pages after the first, the rows are appended below the ones already shown.
        list.forEach { itemAdapter.add(NewsItem(it)) }

    }

    private fun showEmptyState() {
        itemAdapter.clear()
        itemAdapter.add(
            EmptyItem(
                iconRes = R.string.icon_smiley_sad,
                messageRes = R.string.err_no_item
            )
        )
    }

    private fun setupRecycler() {
        recyclerView.apply {
            setLayoutManager(LinearLayoutManager(activity))
            adapter = fastAdapter
        }
        addScrollListener()
        fastAdapter.apply {
            // The listener returns true only for NewsItem rows. A NewsItem that has no deep link
            // and none of the handled types still counts as handled, though nothing opens.
            onClickListener = { view: View?, adapter: IAdapter<IItem<*>>, item, position ->
                if (item is NewsItem) {

                    val deepLink = item.data.deepLink
                    if (!deepLink.isNullOrBlank()) {
                        // The Koin delegate is declared inside the click and resolved only when
                        // that click has a deep link.
                        val deepLinkHandler by inject<DeepLinkHandler>()
                        val act = activity
                        if (act is MainActivity) {
                            deepLinkHandler.openUrl(act, deepLink)
                        }
                    } else {
                        // Types 3 and 1 need a post. Type 3 opens the post's comments with the
                        // input hidden, and type 1 opens the post by its id, or by an empty string
                        // when the id is null.
                        if (item.data.type == 3 && item.data.post != null) {
                            //go check post

                            openNewsItem(
                                CommentListFragment.newInstance(
                                    item.data.post!!,
                                    showEditText = false
                                ), item, position
                            )
                        } else if (item.data.type == 1 && item.data.post != null) {
                            openNewsItem(
                                SinglePostFragment.newInstance(item.data.post!!.id ?: ""),
                                item,
                                position
                            )
                        } else if (item.data.type == 4) {
                            //Show review History
                            openNewsItem(ReviewTabsFragment.newInstance(1), item, position)

                        }
                    }
                }
                item is NewsItem
            }
        }
    }

    private fun observeNews() {
        newsViewModel.newsRepo.newsLiveData?.observe(
            this
        ) {
            // Results that arrive while the view is not ready are dropped without any change to
            // state.
            if (!isViewReady)
                return@observe
            when (it) {
                is ApiResult.Loading -> {
                    //Do nothing
                }
                is ApiResult.Success -> {
                    makeGone(progress_layout_container)
                    swipe_refresh?.isRefreshing = false
                    val list = it.response.result
                    if (!list?.data.isNullOrEmpty()) {
                        showNews(
                            list?.data!!
                        )
                    } else {
                        //The list is null or empty
                        newsViewModel.endReached = true
                        // The empty-state row appears only when the very first page is empty. An
                        // empty later page leaves the rows already shown.
                        if (newsViewModel.page == 1) {
                            showEmptyState()
                            newsViewModel.fetchNewsBefore(null)
                            newsViewModel.userRepo.clearNews(
                                newsViewModel.userRepo.selectedBusiness?.id ?: ""
                            )
                        }

                    }

                }
                is ApiResult.Error -> {
                    makeGone(progress_layout_container)
                    swipe_refresh?.isRefreshing = false
                    // Rolls back the increment made by the scroll listener so the next scroll
                    // retries the same page. For example, if page 3 fails, page becomes 2 and the
                    // next scroll asks for 3 again. A failed page 1 stays at 1.
                    if (newsViewModel.page > 1) newsViewModel.page--
                }
                else -> {}
            }
        }
    }

    /**
     * The order matters. Page and endReached are reset before loading, so the result is treated as
     * page 1 and replaces the list.
     */
    private fun reload() {
        newsViewModel.endReached = false
        newsViewModel.page = 1
        newsViewModel.loadNews()
    }

    private fun openNewsItem(fragment: BaseFragment, item: NewsItem, position: Int) {
        // After pushing the new screen, the item is flagged seen locally and only its row is
        // redrawn.
        this.push(fragment)
        item.data.seen = true
        fastAdapter.notifyAdapterItemChanged(position)
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            // A socket notice of new news clears the stored news for the selected business and
            // reloads from page 1.
            MessageType.SOCKET_NEW_NEWS_RECEIVED -> {
                newsViewModel.userRepo.clearNews(
                    newsViewModel.userRepo.selectedBusiness?.id ?: ""
                )
                reload()
            }
            else -> {}
        }
    }

    private fun addScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (dy > 0) {
                    with(layoutManager!!) {
                        val visibleItemCount = childCount //get childCount in scrolled screen;
                        val totalItem = itemCount //get all list items
                        val firstVisibleItemPosition = findFirstVisibleItemPosition();
                        // isRefreshing serves as the in-flight guard. It is set before the request
                        // and cleared only by a Success or Error result, so a Loading result keeps
                        // further scrolls from requesting again.
                        if (swipe_refresh != null && ((!swipe_refresh.isRefreshing) && (!newsViewModel.endReached))) {
                            // Fires when the last row is visible. For example, with 5 rows on
                            // screen, the first at position 15 and 20 in all, 5 + 15 >= 20, so the
                            // next page is requested.
                            if ((visibleItemCount + firstVisibleItemPosition) >= totalItem
                                && (!newsViewModel.endReached)
                            ) {
                                swipe_refresh.isRefreshing = true
                                newsViewModel.page++
                                newsViewModel.loadNews()
                            }
                        }
                    }
                }
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
