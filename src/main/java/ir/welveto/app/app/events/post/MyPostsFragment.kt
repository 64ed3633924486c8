/*
 * Shows a paged list of posts, either the selected business's own posts or the posts for one
 * hashtag, with swipe-to-refresh, status tag filtering, a grid/list toggle and delete/edit flows.
 * initViews puts businessId or hashtag on the PostSelectionViewModel and wires the views.
 * loadPosts then requests viewModel.page, and observePostListData merges each returned page into
 * both viewModel.posts and adapter.items. The scroll listener, tag taps, refresh and observers
 * share viewModel.page, endReached, status and deletingPostId, plus the spanCount field read by
 * the grid's span lookup. resetShowcase registers the presenter and observers, and message events
 * send delete/edit requests to a dialog, the editor, or a reload of a single post.
 */
package ir.welveto.app.app.events.post

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.welveto.app.R
import ir.welveto.app.app.components.MyGridLayoutManager
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.components.TopFadeRecyclerView
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMaterialIconButton
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.components.widgets.MyTagView.TagItem
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.createpost.CreatePostFragment
import ir.welveto.app.app.feed.FeedPostPresenter
import ir.welveto.app.app.feed.PostActionsPresenter
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.app.postanalytic.PostAnalyticFragment
import ir.welveto.app.app.upgradepost.UpgradePostFragment
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.models.JPost
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.view.EPost
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.addScrollToTopButton
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toPersianNum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Registered as the SwipeRefreshLayout's refresh listener in initViews, so a pull-down gesture
 * calls onRefresh.
 */
class MyPostsFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        const val BUNDLE_KEY_TYPE = "bundle_key_type"
        const val BUNDLE_KEY_HASH_TAG = "bundle_key_hashtag"

        /**
         * The hashtag is stored only when non-null, while the type is always stored, as -1 when
         * absent, so getTypeFromArguments reads -1 for "no type".
         */
        fun newInstance(
            hashtag: String? = null,
            type: Int? = null
        ): MyPostsFragment {
            val fragment = MyPostsFragment()
            val bundle = Bundle()
            if (hashtag != null)
                bundle.putString(BUNDLE_KEY_HASH_TAG, hashtag)
            bundle.putInt(BUNDLE_KEY_TYPE, type ?: -1)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_my_posts

    private var layoutManager: MyGridLayoutManager? = null

    private var adapter: FeedAdapter? = null
    /**
     * Span size every item takes in the 3-column grid: 3 makes each item fill a row (list mode), 1
     * puts three items per row (grid mode). The span size lookup reads it on each layout.
     */
    private var spanCount = 3
    /**
     * Created on first access through Koin's getViewModel, so all later reads share one view model
     * instance.
     */
    val viewModel: PostSelectionViewModel by lazy {
        getViewModel<PostSelectionViewModel>()
    }

    /**
     * Hashtag screens get the dark gray status bar; business screens and screens with neither get
     * orange.
     */
    override fun getStatusBarColor(): Int {
        return if (!viewModel.hashtag.isNullOrBlank())
            ContextCompat.getColor(context!!, R.color.status_bar_gray_dark)
        else
            ContextCompat.getColor(context!!, R.color.background_orange)
    }

    /**
     * Marks as selected the tag whose id equals the current status id as a string, or "-1" when
     * there is no status. For example, status id 2 selects tag "2", and a null status selects tag
     * "-1". Then it redraws the tag view.
     */
    private fun refreshTagView() {
        viewModel.tags?.forEach {
            it.selected = it.id == (viewModel.status?.id?.toString() ?: "-1")
        }

        val tagView = (requireView().findViewById<MyTagView>(R.id.tagView))
        tagView.adapter?.notifyDataSetChanged()
    }

    /**
     * Turns the loading item on before a full rebind of the list.
     */
    private fun notifyDataChanged() {
        adapter?.showLoadingItem = true
        adapter?.notifyDataSetChanged()
    }

    /**
     * gridList = true sets spanCount to 1 (three per row) and highlights the grid icon. false sets
     * 3 (one per row) and highlights the list icon.
     */
    private fun updateViewType(gridList: Boolean) {
        val lastSpanCount = spanCount
        spanCount = if (gridList) 1 else 3
        if (gridList) {
            requireView().findViewById<TextView>(R.id.ic_gird_sort)
                .setTextColor(ContextCompat.getColor(context!!, R.color.text_orange))
            requireView().findViewById<TextView>(R.id.ic_list_sort)
                .setTextColor(ContextCompat.getColor(context!!, R.color.text_grayDark_grayLight))
        } else {
            requireView().findViewById<TextView>(R.id.ic_gird_sort)
                .setTextColor(ContextCompat.getColor(context!!, R.color.text_grayDark_grayLight))
            requireView().findViewById<TextView>(R.id.ic_list_sort)
                .setTextColor(ContextCompat.getColor(context!!, R.color.text_orange))
        }

        // Items are rebound only when the mode actually changes, so tapping the active icon again
        // does nothing. expandable follows gridList so that each item binds for the new layout.
        if (lastSpanCount != spanCount) {
            val items = adapter
            adapter?.expandable = gridList
            items?.notifyItemRangeChanged(0, items.itemCount)
        }
    }

    /**
     * Shows the tag container and fills it with the given tags in the inverse color scheme. The
     * callback receives the index of the tapped tag.
     */
    private fun setupTagView(list: ArrayList<TagItem>) {
        val colorDataModel = TagViewColorData().apply { init(TagViewColorData.DisplayType.INVERSE) }
        val tagViewContainer = requireView().findViewById<ConstraintLayout>(R.id.tagViewContainer)
        makeVisible(tagViewContainer)
        val tagViewList = requireView().findViewById<MyTagView>(R.id.tagView)
        tagViewList.updateTags(list, false, true, colorDataModel) {
            // The tapped tag's id selects the status, and paging restarts at page 1.
            // endReached is cleared so an earlier end-of-list does not block the new filter.
            // The spinner is set by hand because showTopLoading is false.
            viewModel.status = JPost.statusMap[viewModel.tags[it].id]
            viewModel.page = 1
            viewModel.endReached = false
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing =
                true
            loadPosts(showTopLoading = false)
        }
    }

    /**
     * Builds a confirmation dialog. Cancel only dismisses it, and delete starts the request and
     * shows the progress overlay.
     */
    private fun showDeleteDialog(post: EPost) {
        val dialog = ThemedDialog.Builder(context!!).apply {
            setIcon(
                Icon(
                    getStringRes(R.string.icon_delete),
                    ContextCompat.getColor(activity?.applicationContext!!, R.color.background_orange_dark)
                )
            )
            setTitle(getStringRes(R.string.my_posts_delete_dialog_post_title))
            setMessageText(getStringRes(R.string.my_posts_delete_dialog_post_message))
            setNegativeButton(getStringRes(R.string.act_cancel)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            setPositiveButton(
                getStringRes(R.string.act_delete),
                ThemedDialog.ButtonStyle.RED
            ) { dialogInterface, _ ->
                viewModel.deletingPostId = post.postId
                // deletingPostId is set before the request so that observeDeleteResult knows which
                // post to remove. The overlay shown next stays until that observer hides it.
                viewModel.deletePost(post.postId)
                requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                    View.VISIBLE
                dialogInterface.dismiss()
            }
            setCancelable(true)
        }.create()
        dialog?.show()
    }

    /**
     * Returns -1 when the key is missing and null only when there are no arguments. setupViews
     * turns the result into a string key, so null becomes "null" and -1 becomes "-1".
     */
    private fun getTypeFromArguments(): Int? {
        val bundle = arguments
        return bundle?.getInt(BUNDLE_KEY_TYPE, -1)
    }

    /**
     * Business screens get the orange nav bar and the status tag row. Every screen starts in list
     * mode, and the status comes from the type argument.
     */
    private fun setupViews() {
        if (viewModel.hasBusinessId()) {
            requireView().findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.background_orange
                    )
                )
        }
        updateViewType(false)
        requireView().findViewById<MyIconTextView>(R.id.ic_gird_sort)
            .setOnClickListener { updateViewType(true) }
        requireView().findViewById<MyIconTextView>(R.id.ic_list_sort)
            .setOnClickListener { updateViewType(false) }
        // A business screen gets the "my advertisements" title. Otherwise, a hashtag gives "#tag"
        // and neither gives an empty title.
        val title = if (viewModel.businessId.isNullOrBlank()) {
            if (viewModel.hashtag.isNullOrBlank())
                ""
            else
                "#${viewModel.hashtag}"
        } else
            getStringRes(R.string.title_my_advertisements)
        setTitles(title)
        viewModel.status = JPost.statusMap[getTypeFromArguments().toString()]

        if (viewModel.hasBusinessId())
            setupTagView(viewModel.tags)

    }

    /**
     * The overlay is hidden on every emission, including failures. The toast and removal happen
     * only when the result carries a post.
     */
    private fun observeDeleteResult() {
        viewModel.postsLiveData?.apply {
            observe(this@MyPostsFragment, Observer {
                requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                    View.GONE
                it?.result?.post?.let {
                    showToastRes(R.string.my_posts_msg_delete)
                    // Removal happens only if deletingPostId still holds an id. The adapter list is then
                    // rebuilt from viewModel.posts.
                    val postId = viewModel.deletingPostId
                    if (postId != null) {
                        viewModel.removePost(postId)
                        adapter?.items?.clear()
                        adapter?.items?.addAll(viewModel.posts)
                        notifyDataChanged()
                        updateViewTypeVisibility()
                    }
                }
            })
        }

    }

    /**
     * Handles the single-post reload started by POST_EDIT_SUCCESS. The post is prepared by the
     * presenter and replaced in viewModel.posts, then the adapter list is rebuilt. Because the
     * adapter already exists, setupAdapter only rebinds it.
     */
    private fun observeEditResult() {
        viewModel.postsResponseLiveData.observe(this@MyPostsFragment, Observer {
            requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                View.GONE
            it?.result?.post?.let {
                eventHandler?.preparePost(it)
                viewModel.updatePost(it)
                adapter?.items?.clear()
                adapter?.items?.addAll(viewModel.posts)
                setupAdapter()
            }
        })
    }

    /**
     * Merges each page response into the shared lists, handles empty and failed pages, updates the
     * total count and stops the spinner.
     */
    private fun observePostListData() {
        viewModel.postsLive?.observe(this@MyPostsFragment, Observer {
            // Page 1 means the first page was requested (tag change, refresh or first load), so
            // the tag selection is re-synced with the status.
            if (viewModel.page == 1)
                refreshTagView()
            val postList = it.result?.data
            if (!postList.isNullOrEmpty()) {
                // Post preparation runs on the Default dispatcher once the fragment is started.
                // The lists below are updated without waiting for it.
                lifecycleScope.launchWhenStarted {
                    withContext(Dispatchers.Default) {
                        eventHandler?.preparePosts(it.result?.data!!)
                    }
                }
                val items = viewModel.posts
                // the last item matches, so this page was already loaded
                val isRefreshedData =
                    items.isNotEmpty() && (items[items.size - 1].id == postList[postList.size - 1].id)

                if (isRefreshedData) {
                    if (viewModel.page == 1) {
                        items.clear()
                        items.addAll(postList)
                        adapter?.items?.clear()
                        adapter?.items?.addAll(items)
                    }
                } else {
                    // This is a new page. Page 1 clears both lists first, and any other page is
                    // appended, so page 2 with 10 posts adds them after page 1's posts.
                    if (viewModel.page == 1) {
                        items.clear()
                        adapter?.items?.clear()
                    }
                    items.addAll(postList)
                    adapter?.items?.addAll(postList)
                }
                notifyDataChanged()
            } else {
                // An empty page means the end of the list. Setting endReached blocks further
                // scroll paging until a refresh or tag change clears it.
                if (postList != null && postList.isEmpty()) {
                    viewModel.endReached = true
                    // An empty first page empties both lists and resets list mode.
                    if (viewModel.page == 1) {
                        //if empty list refresh,
                        viewModel.posts.clear()
                        adapter?.items?.clear()
                        notifyDataChanged()
                        updateViewType(gridList = false)//reset to default value
                    }
                } else
                    viewModel.page--//empty call occurred so do page--
                if (viewModel.posts.isNotEmpty())
                    // Reached after an empty page, or after a response with no data. In the second
                    // case the page counter was stepped back, so the same page is requested on the
                    // next scroll.
                    adapter?.notifyDataSetChanged()
            }
            // The view-type toggle is shown only when the adapter holds items, and this is
            // rechecked after every response.
            updateViewTypeVisibility()
            if (it.result?.count != null) {
                // The total count is formatted into the label and converted to Persian digits. The
                // label keeps its previous state when the response carries no count.
                var countText = String.format(getStringRes(R.string.all_item_count), it.result?.count)
                countText = countText.toPersianNum()
                requireView().findViewById<MyMediumTextView>(R.id.item_count).text = countText
                requireView().findViewById<MyMediumTextView>(R.id.item_count).visibility =
                    View.VISIBLE
            }

            // Stopping the spinner on every response also re-enables scroll paging, since the
            // scroll listener skips while the view is refreshing.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing =
                false
        })
    }

    /**
     * Requests whatever viewModel.page holds, so callers set or step the page before calling.
     */
    private fun loadPosts(showTopLoading: Boolean) {
        adapter?.showLoadingItem = showTopLoading
        viewModel.loadPosts(viewModel.page)
    }

    /**
     * A 3-column grid that always lays out left to right. Every position gets spanCount, so all
     * items share one width and switching modes needs only a rebind.
     */
    private fun setupLayoutManager() {
        layoutManager = MyGridLayoutManager(view?.context, 3).also {
            it.setLayoutDirection(MyGridLayoutManager.LayoutDirectionMode.ALWAYS_LTR)
            it.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return spanCount
                }
            })
        }
        requireView().findViewById<TopFadeRecyclerView>(R.id.rv_my_post_list).apply {
            layoutManager = this@MyPostsFragment.layoutManager
        }
    }

    private fun setupScrollListener() {
        requireView().findViewById<TopFadeRecyclerView>(R.id.rv_my_post_list).apply {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(
                    recyclerView: RecyclerView,
                    dx: Int,
                    dy: Int
                ) {
                    // Paging is checked only while scrolling down (dy > 0).
                    val manager = recyclerView.layoutManager as LinearLayoutManager?
                    if (dy > 0) {
                        // The next page loads when visible + first visible + 6 reaches the total.
                        // For example, with 30 items, first visible 20 and 5 visible: 20 + 5 + 6 =
                        // 31 ≥ 30, so it loads.
                        val visibleItemCount = manager!!.childCount
                        val totalItemCount = manager.itemCount
                        val pastVisiblesItems = manager.findFirstVisibleItemPosition()
                        val swipeRefreshLayout =
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
                        // load the next page when close to the end of the list
                        if (swipeRefreshLayout != null
                            && !swipeRefreshLayout.isRefreshing &&
                            (visibleItemCount + pastVisiblesItems + 6) >= totalItemCount &&
                            !viewModel.endReached
                        ) {
                            // The spinner is turned on before the page is incremented, which
                            // blocks repeated triggers until the list observer turns it off.
                            swipeRefreshLayout.isRefreshing = true
                            viewModel.page++
                            loadPosts(true)
                        }
                    }
                }
            })
        }
    }

    private fun updateViewTypeVisibility() {
        requireView().findViewById<LinearLayout>(R.id.change_view_type_container).visibility =
            if (
                adapter?.items?.isNotEmpty() == true
            )
                View.VISIBLE
            else
                View.GONE
    }

    /**
     * The layout manager and adapter are created only on the first call. Later calls just rebind
     * the existing adapter.
     */
    private fun setupAdapter() {
        if (adapter == null) {
            setupLayoutManager()
            adapter = FeedAdapter(
                fragment = this,
                feedAction = PostActionsPresenter(this, viewModel),
                expandable = false,
                isOwnPosts = viewModel.hasBusinessId()
            )
            requireView().findViewById<TopFadeRecyclerView>(R.id.rv_my_post_list).adapter =
                adapter
        } else
            adapter?.notifyDataSetChanged()
    }

    /**
     * Restarts at page 1 and clears endReached so that paging can resume. The observer replaces
     * the lists when page 1 returns.
     */
    override fun onRefresh() {
        viewModel.page = 1
        viewModel.endReached = false
        loadPosts(false)
    }

    /**
     * With an id, the editor opens for that post. Without one, this screen is popped and the main
     * activity switches to its create-post tab.
     */
    fun openPostEditor(postId: String?) {
        if (postId != null)
            pushWithDelay(
                CreatePostFragment.newInstance(postId)
            )
        else {
            pop()
            ((activity as? MainActivity))?.selectBottomTab(MainActivity.TAB_CREATE_POST)
        }
    }

    fun openPostAnalytics(postId: String) {
        push(
            PostAnalyticFragment.newInstance(postId)
        )
    }

    fun openUpgradePost(post: JPost) {
        push(
            UpgradePostFragment.newInstance(post)
        )
    }

    /**
     * All events are ignored while no posts are loaded. Delete and edit events are removed as
     * sticky once they are handled.
     */
    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        if (viewModel.posts.isNotEmpty().not())
            return
        when (event.type) {
            MessageType.DELETE_POST -> {
                showDeleteDialog(event.input as EPost)
                removeSticky(event)
            }
            MessageType.EDIT_POST -> {
                openPostEditor((event.input as EPost).postId!!)
                removeSticky(event)
            }
            MessageType.POST_EDIT_SUCCESS -> {
                val post = event.input as JPost
                // A missing id is sent as an empty string. The overlay stays until
                // observeEditResult hides it.
                viewModel.loadPost(post.id ?: "")
                requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                    View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Forces list mode, then scrolls in a posted runnable so that the scroll runs after the list
     * has been laid out again.
     */
    fun scrollToPosition(index: Int) {
        updateViewType(false)
        requireView().findViewById<TopFadeRecyclerView>(R.id.rv_my_post_list).post {
            layoutManager?.scrollToPositionWithOffset(index, 0)
        }
    }

    /**
     * eventHandler is assigned before the observers are registered, because observePostListData
     * and observeEditResult call it when data arrives.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        eventHandler = FeedPostPresenter(this, viewModel, isBusiness = true)
        observePostListData()
        eventHandler?.observeBookmarkState()
        eventHandler?.observeLikeState()
        eventHandler?.observeDialogEvents()
        observeDeleteResult()
        observeEditResult()
        requireView().findViewById<TopFadeRecyclerView>(R.id.rv_my_post_list).addScrollToTopButton(
            requireView().findViewById<MyMaterialIconButton>(R.id.scroll_button),
        )
    }

    /**
     * With no hashtag, the selected business's id scopes the list; otherwise the hashtag is
     * stored.
     */
    override fun initViews(view: View, onViewCreatedBundle: Bundle?) {
        if (arguments == null) {
            pop()
        } else {
            val hashTag = arguments!!.getString(BUNDLE_KEY_HASH_TAG, null)
            // Without a hashtag the screen shows the selected business's own posts through
            // businessId. With a hashtag, it is kept in hashtag, which also drives the title
            // and status bar color.
            if (hashTag.isNullOrBlank()) {
                val business = appHelper.selectedBusiness
                viewModel.businessId = business?.id
            } else
                viewModel.hashtag = arguments!!.getString(BUNDLE_KEY_HASH_TAG)
        }

        setupViews()
        setupAdapter()
        setupScrollListener()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
            .setOnRefreshListener(this)

        // Page 0 means nothing has loaded yet. If the view model already holds a page index, as
        // when the view is recreated, posts are not requested again here.
        if (viewModel.page == 0) {
            viewModel.page = 1
            loadPosts(false)
            // The spinner is set by hand because loadPosts does not touch it, and the list
            // observer clears it.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
        }
    }
}
