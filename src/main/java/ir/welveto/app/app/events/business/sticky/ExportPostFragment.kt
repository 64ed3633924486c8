/*
 * Drives an export screen. A horizontal header list shows the selected posts, and a two-page
 * ViewPager2 is linked to a TabLayout. State lives in an ExportPostViewModel fetched from the
 * activity's provider under a fixed key, and the fragment reacts to its LiveData. Post toggles and
 * selected-id changes rebuild the header, and an edit-page request moves to the second tab. The
 * export request's loading, success and error states drive a progress overlay, a completion dialog
 * or a toast. initViews builds the header, pager and listeners, and resetShowcase attaches the
 * observers and then requests site info.
 */
package ir.welveto.app.app.events.business.sticky

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mikepenz.fastadapter.IItem
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.EmptyViewModel
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.scenarios.filter.FilterSubmitListener
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.KeyboardVisibilityDetector
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JExportPost
import ir.welveto.app.models.JFilter
import ir.welveto.app.models.JPost
import ir.welveto.app.models.response.JResSiteInfo
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.changeFontTabs
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toDynamicString

class ExportPostFragment : BaseFragment(), FilterSubmitListener {

    /**
     * Created on first access and stored in the activity's provider under a fixed key, so any code
     * asking that activity for the same key gets this same instance.
     */
    val viewModel: ExportPostViewModel by lazy {
        ViewModelProviders.of(activity!!).get("ExportPostViewModel",
            ExportPostViewModel::class.java)
    }

    /**
     * Backs the header RecyclerView through fastAdapter, so clearing or adding items here changes
     * the header once the adapter is notified.
     */
    private val itemAdapter = com.mikepenz.fastadapter.adapters.ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = com.mikepenz.fastadapter.FastAdapter.with(itemAdapter)
    /**
     * Set in setupPager. Its selectedFragment receives multi-choice filter values in
     * onValuesSelected.
     */
    private var pagerAdapter: ExportPostPagerAdapter? = null
    /**
     * Kept so an earlier listener can be unregistered before a new one is registered, and again in
     * onDestroy.
     */
    private var visibilityListener: KeyboardVisibilityDetector.KeyboardVisibilityListener? = null

    /**
     * Observers are attached first, then site info is requested. Its result reaches the view model
     * through observeSiteInfo.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        observeSiteInfo()
        observeSelectedPost()
        observeTabReady()
        observeSelectedId()
        observeLoadingState()
        viewModel.loadSiteInfo()
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_export_post
    }

    override fun getTitleRes(): Int {
        return R.string.title_export_post
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_export_post
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setupListeners()
    }

    /**
     * Rebuilds the header from scratch in map order. Only the post whose id equals the selected id
     * gets a border, and its position is recorded before the list is scrolled to centre it.
     */
    private fun bindPosts(posts: LinkedHashMap<String, JExportPost>) {
        var index = 0
        itemAdapter.clear()
        posts.values.forEach { post ->
            itemAdapter.add(
                ExportPostItem(
                    data = post.post,
                    sizedLayout = false,
                    showBorder = post.post.id == viewModel.getSelectedPostId().value
                )
            )
            // The selected post's position in the map becomes selectedPostIndex. For example, if it
            // is the third value, the index is 2.
            if (post.post.id == viewModel.getSelectedPostId().value) {
                viewModel.setSelectedPostIndex(index)
            }
            index++
        }
        // Notified once after all items are added, so the header redraws a single time per rebind.
        fastAdapter.notifyAdapterDataSetChanged()
        // Nothing is centred when selectedPostIndex is null or the layout manager returns no view for
        // that position.
        viewModel.getSelectedPostIndex()?.let { position ->
            val rv_header = requireView().findViewById<RecyclerView>(R.id.rv_header)
            (rv_header.layoutManager as LinearLayoutManager).findViewByPosition(
                position
            ).also { view ->
                view?.let { centerHeaderItem(it, position) }
            }
        }
        // The second tab is clickable only while at least one post is selected, so removing the
        // last selected post makes it unclickable again.
        if (requireView().findViewById<TabLayout?>(R.id.tab_layout)?.getTabAt(1) != null) {
            requireView().findViewById<TabLayout?>(R.id.tab_layout)?.getTabAt(1)?.view?.isClickable =
                viewModel.getSelectedExportPosts().size > 0

        }
    }

    /**
     * Shown after a successful export. The dialog cannot be cancelled, so its done button, which
     * dismisses the dialog and calls pop(), is the only way out.
     */
    private fun showPublishedDialog(message: String) {
        val dialogBuilder: ThemedDialog.Builder = ThemedDialog.Builder(activity!!)
        dialogBuilder.setIcon(
            Icon(
                getLocalizedString(R.string.icon_info),
                ContextCompat.getColor(appContext!!, R.color.background_green)
            )
        )
        dialogBuilder.setTitle(getLocalizedString(R.string.export_post_msg_published_dialog_title))
        dialogBuilder.setMessageText(message)
        dialogBuilder.setPositiveButton(
            getLocalizedString(R.string.export_post_act_published_dialog_done),
            listener = { dialog, _ ->
                dialog.dismiss()
                pop()
            })
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        // The dialog is built in any case but shown only while appContext is non-null.
        if (appContext != null) {
            dialog?.show()
        }
    }

    /**
     * Must run before bindPosts, which casts the header's layout manager to LinearLayoutManager.
     * The horizontal orientation puts the header items in one scrolling row.
     */
    private fun setupHeader() {
        val rvLayoutManager = LinearLayoutManager(activity)
        rvLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        requireView().findViewById<RecyclerView>(R.id.rv_header).setLayoutManager(rvLayoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_header).setAdapter(fastAdapter)
    }

    private fun setupPager() {
        // Titles are looked up by page position, so the array needs an entry for every page the
        // pager adapter offers.
        val tabTitles =
            activity!!.resources.getStringArray(R.array.export_post_pages_title)
        pagerAdapter = ExportPostPagerAdapter(this, lifecycle)
        requireView().findViewById<ViewPager2>(R.id.view_pager).adapter = pagerAdapter

        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.tab_layout),
            requireView().findViewById<ViewPager2>(R.id.view_pager)
        ) { tab, position ->
            tab.setText(tabTitles[position].toDynamicString(context!!))
        }.attach()

        requireView().findViewById<TabLayout>(R.id.tab_layout).changeFontTabs(
            FontCache.loadRegular(context!!)
        )
        // Tab 1 starts unclickable, and bindPosts enables it once posts are selected.
        if (requireView().findViewById<TabLayout?>(R.id.tab_layout)?.getTabAt(1) != null) {
            requireView().findViewById<TabLayout?>(R.id.tab_layout)?.getTabAt(1)?.view?.isClickable = false
        }

        // Swiping is turned off, so pages change only through the tabs or through code such as
        // observeTabReady.
        requireView().findViewById<ViewPager2>(R.id.view_pager).isUserInputEnabled = false
        requireView().findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // The keyboard is hidden on every page change. Page 1 shows the post header and hides
            // the text hint, and every other page does the reverse.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                this@ExportPostFragment.view?.hideSoftInput()
                if (position == 1) {
                    requireView().findViewById<RecyclerView>(R.id.rv_header).makeVisible()
                    requireView().findViewById<ConstraintLayout>(R.id.cvg_header_text_hint).gone()
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rv_header).gone()
                    requireView().findViewById<ConstraintLayout>(R.id.cvg_header_text_hint).makeVisible()
                }
            }
        })
    }

    private fun setupListeners() {
        // Header and pager are built first because the click listener and bindPosts work on the
        // views they configure.
        setupHeader()
        setupPager()
        fastAdapter.onClickListener = onClick@{ view, _, item, position ->
            if (item is ExportPostItem) {
                // Only the posts right next to the current one can be picked
                if (!(position == (viewModel.getSelectedPostIndex() ?: 0) + 1 || position == (viewModel.getSelectedPostIndex()
                        ?: 0) - 1)
                ) return@onClick true
                // Only neighbours of selectedPostIndex get here. The one after it sets goForward
                // true and the one before sets it false. For example, with selectedPostIndex 2,
                // position 3 sets true, 1 sets false, and others are ignored. A null
                // selectedPostIndex counts as 0, so only position 1 passes.
                viewModel.getGoForward().setValue(position == (viewModel.getSelectedPostIndex() ?: 0) + 1)
                view?.hideSoftInput()
            }
            true
        }
        // Removing any earlier listener first means a repeated call does not leave two listeners
        // registered.
        visibilityListener?.let { KeyboardVisibilityDetector.unregister(it) }
        visibilityListener = object : KeyboardVisibilityDetector.KeyboardVisibilityListener {
            // Hides the header frame while the soft keyboard is visible and shows it again when
            // the keyboard closes.
            override fun onVisibilityChanged(visible: Boolean) {
                if (visible) {
                    this@ExportPostFragment.view?.findViewById<FrameLayout>(R.id.cvg_header)?.gone()
                } else {
                    this@ExportPostFragment.view?.findViewById<FrameLayout>(R.id.cvg_header)?.makeVisible()
                }
            }
        }
        KeyboardVisibilityDetector.register(activity, visibilityListener)
    }

    private fun observeTabReady() {
        // Only a true request acts, and only while at least one post is selected. In that case tab
        // 1 is selected; false, null or an empty selection change nothing.
        viewModel.getEditPageRequested().observe(this, object : Observer<Boolean> {
            override fun onChanged(b: Boolean?) {
                if (b == true) {
                    if (viewModel.getSelectedExportPosts().size > 0) requireView().findViewById<TabLayout>(
                        R.id.tab_layout
                    ).getTabAt(1)?.select()
                }
            }
        })
    }

    private fun observeSelectedId() {
        // Rebinds only when the id is non-blank and is a key in the selected-posts map. Otherwise
        // the header is left unchanged.
        viewModel.getSelectedPostId().observe(this, object : Observer<String> {
            override fun onChanged(m: String?) {
                if (!m.isNullOrBlank() && viewModel.getSelectedExportPosts()[m] != null)
                    bindPosts(viewModel.getSelectedExportPosts())
            }
        })
    }

    private fun observeLoadingState() {
        // The progress overlay is shown while loading and hidden on success or error. Success also
        // opens the published dialog with the response message, or an empty string when that
        // message is null.
        viewModel.getExportRepository().exportLiveData.observe(this, object : Observer<ApiResult<*>> {
            override fun onChanged(t: ApiResult<*>?) {
                when (t) {
                    is ApiResult.Loading -> {
                        requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container)
                            .makeVisible()
                    }
                    is ApiResult.Success -> {
                        showPublishedDialog(t.response.message.orEmpty())
                        requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container)
                            .gone()
                    }
                    is ApiResult.Error -> {
                        showToast(t.message)
                        requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container)
                            .gone()
                    }
                    else -> {}
                }
            }
        })
    }

    private fun observeSelectedPost() {
        // Each posted post is first toggled in the view model's selection, then the header is
        // rebuilt from the updated map. The !! assumes a non-null value is posted.
        viewModel.getPostChange().observe(this@ExportPostFragment, object : Observer<JPost?> {
            override fun onChanged(m: JPost?) {
                viewModel.toggleSelectedPost(m!!)
                bindPosts(viewModel.getSelectedExportPosts())
            }
        })
    }

    private fun observeSiteInfo() {
        // Only a successful response is used, and its result is stored in the view model. Loading
        // and error states are ignored.
        viewModel.getExportRepository().siteInfoLiveData.observe(this, object : Observer<ApiResult<JResSiteInfo>> {
            override fun onChanged(t: ApiResult<JResSiteInfo>?) {
                when (t) {
                    is ApiResult.Loading -> {

                    }
                    is ApiResult.Success -> {
                        viewModel.setSiteInfo(t.response.result)
                    }
                    is ApiResult.Error -> {

                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Scrolls so the child's centre meets the list's centre, with offset = half list width − half
     * child width. For example, a 1080 px list and a 300 px item give 540 − 150 = 390, so the
     * item's left edge lands 390 px from the list's start.
     */
    private fun centerHeaderItem(view: View, index: Int) {
        val mRecyclerViewHalfWidth: Int = requireView().findViewById<RecyclerView>(
            R.id.rv_header
        ).getWidth() / 2
        val mCircularChildHalfWidth: Int = view.width / 2
        val centerOffset = mRecyclerViewHalfWidth - mCircularChildHalfWidth
        (requireView().findViewById<RecyclerView>(R.id.rv_header)
            .layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, centerOffset)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Replaces the shared view model kept under this key with an empty one
        ViewModelProviders.of(activity!!).get("ExportPostViewModel",
            EmptyViewModel::class.java)
        // Removes the keyboard listener registered in setupListeners.
        KeyboardVisibilityDetector.unregister(visibilityListener)
    }

    /**
     * Each time this fragment is shown again, the activity's navigation switches to the home tab.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            (activity as MainActivity).fragNavController.switchTab(MainActivity.TAB_HOME)
        }
    }

    /**
     * Calls pop() first, then hands the chosen values to the pager's selected page, if there is
     * one.
     */
    override fun onValuesSelected(selectedFilter: List<JFilter.FilterValue>) {
        pop()
        pagerAdapter?.selectedFragment?.applyMultiChoice(selectedFilter)
    }

    /**
     * Range selections are ignored on this screen.
     */
    override fun onRangeSelected(range: Pair<Long?, Long?>?) {
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        // Every event type falls to the empty branch, so only the base class's handling runs.
        when (event.type) {
            else -> {}
        }
    }

    companion object Factory {
        fun create(): ExportPostFragment = ExportPostFragment()
    }
}
