/*
 * Shows the posts from a shared ExportPostViewModel in a three-column grid of selectable
 * ExportPostItems, loading further pages on scroll and reloading on swipe. resetShowcase drives
 * setup: it wires the recycler view and listeners, subscribes to the repository's posts LiveData,
 * and on its first run requests page 1. A click toggles a post, sends it to the view model and
 * enables the select button only while some post is selected; the button asks the view model for
 * the edit page. The page counter and the refresh spinner work together: page 1 replaces the list
 * and later pages append to it.
 */
package ir.welveto.app.app.events.business.sticky

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.MyGridLayoutManager
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.models.JPost
import ir.welveto.app.util.getColor
import kotlinx.android.synthetic.main.fragment_export_post_list.*

class ExportPostListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    // The view model is scoped to the activity under a fixed key, so other fragments of that
    // activity that use the same key share it. Because of activity!!, it must first be read while
    // the fragment is attached.
    private val viewModel: ExportPostViewModel by lazy {
        ViewModelProviders.of(activity!!).get("ExportPostViewModel", ExportPostViewModel::class.java)
    }
    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>> = FastAdapter.with(itemAdapter)
    private var gridLayoutManager: MyGridLayoutManager? = null
    // 0 means nothing has been requested yet. resetShowcase and onRefresh set it to 1, and the
    // scroll listener increments it.
    var page: Int = 0
    // The scroll listener requests a page only while this is false, and onRefresh clears it.
    var loading = false


    companion object Factory {
        fun create(): ExportPostListFragment {
            return ExportPostListFragment()
        }
    }

    private fun setupListeners() {
        setupRecyclerView()
        setupScrollListener()
        swipe_refresh.setOnRefreshListener(this)
        btn_select_post.setOnClickListener {
            viewModel.getEditPageRequested().value = true
        }
        // The post is sent to the view model before its selection flips, and returning true marks
        // the click as handled.
        fastAdapter.onClickListener = { _, _, item, position ->
            if (item is ExportPostItem) {
                viewModel.getPostChange().value = item.data
                item.selected = !item.selected
                fastAdapter.notifyItemChanged(position)

            }
            if (hasSelectedPosts()) {
                btn_select_post.isEnabled = true
                btn_select_post.backgroundTintList =
                    ColorStateList.valueOf(getColor(R.color.background_orange))
            } else {
                btn_select_post.isEnabled = false
                btn_select_post.backgroundTintList =
                    ColorStateList.valueOf(getColor(R.color.background_gray))
            }
            true
        }
    }

    // The scan stops at the first selected item and returns false for an empty list.
    private fun hasSelectedPosts(): Boolean {
        for (item in itemAdapter.adapterItems) {
            if (item is ExportPostItem) {
                if (item.selected) {
                    return true
                }
            }
        }
        return false
    }

    private fun observeData() {
        // A null or empty result adds nothing, but the spinner is still cleared, which lets the
        // scroll listener request again.
        viewModel.getPostRepository().postsLiveData?.observe(this, {
            it.result?.data?.let { posts ->
                if (posts.isNotEmpty()) {
                    addItems(posts)
                }
            }
            swipe_refresh.isRefreshing = false
        })
    }

    private fun addItems(list: ArrayList<JPost>) {
        // For example, after a swipe sets page to 1, the old items are cleared before the fresh
        // posts are added; for page 2 and later, posts are appended.
        if (page == 1)
            itemAdapter.clear()

        list.forEach {
            // Items are built in sized mode, so each one keeps its selection checkbox.
            itemAdapter.add(ExportPostItem(it, true))
        }
    }

    private fun setupLayoutManager() {
        gridLayoutManager = MyGridLayoutManager(view?.context, 3)
        gridLayoutManager?.setLayoutDirection(MyGridLayoutManager.LayoutDirectionMode.ALWAYS_LTR)
        // With three spans and a span size of 1 everywhere, each row holds three posts.
        gridLayoutManager?.spanSizeLookup = GridSpanSizeLookup()
        recyclerView.layoutManager = gridLayoutManager
    }

    private fun setupRecyclerView() {

        setupLayoutManager()
        recyclerView.adapter = fastAdapter
    }

    private fun setupScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val gm = recyclerView.layoutManager as LinearLayoutManager?
                if (dy > 0) {
                    val firstVisible = gm!!.findFirstVisibleItemPosition()
                    val totalItemCount = gm.itemCount
                    val visible = gm.childCount
                    // Request the next page once the list is scrolled to within 6 items of its end
                    if (swipe_refresh != null) {
                        // For example, with 30 items, the first visible item at 15 and 9 visible,
                        // 15 + 9 + 6 = 30 >= 30, so the next page is requested.
                        if (!swipe_refresh.isRefreshing && firstVisible + visible + 6 >= totalItemCount) {
                            if (!loading) {
                                // The spinner is turned on before the request, so the isRefreshing
                                // check blocks repeat requests until the observer clears it.
                                swipe_refresh.isRefreshing = true
                                page++
                                requestPosts(true)
                            }
                        }
                    }
                }
            }
        })
    }

    private fun requestPosts(isRefresh: Boolean = false) {
        // This loads whatever page is current; callers set page before calling.
        viewModel.loadPage(page)
    }

    override fun onRefresh() {
        page = 1
        loading = false
        requestPosts()
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {

            else -> {}
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
        setupListeners()
        observeData()
        // The initial load happens only on the first setup. Later calls keep the existing page and
        // items.
        if (page == 0) {
            page = 1
            requestPosts()
            swipe_refresh.isRefreshing = true
        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    class GridSpanSizeLookup : androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return 1
        }

    }


    override fun getLayoutId(): Int = R.layout.fragment_export_post_list
}
