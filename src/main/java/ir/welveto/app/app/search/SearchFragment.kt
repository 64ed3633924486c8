/*
 * Runs the search screen: a keyword field, a list of suggestions, filter tags and two tabs that
 * hold the post and business result fragments. Typed text reaches requestSearch, which either asks
 * SearchViewModel for suggestions or goes straight to applySuggestion. Suggestion results come
 * back through keywordLiveData into showSearchResult, and the chosen JSearchSuggest is published
 * on suggestLiveData. Filters go out to FilterActivity and come back through onActivityResult, and
 * a sticky service-selected event updates the service and then reopens the filter screen.
 * initViews reads the arguments, while resetShowcase wires the input, tabs, header, list and
 * observers.
 */
package ir.welveto.app.app.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter

import ir.welveto.app.R
import ir.welveto.app.app.ui.search.SearchViewModel
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.TabsPagerAdapter
import ir.welveto.app.app.category.CategoryFragment
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.widgets.MyTagView.TagItem
import ir.welveto.app.app.eventmap.ServiceSelectionFragment
import ir.welveto.app.app.feed.post.SearchDividerDecoration
import ir.welveto.app.app.feed.post.SuggestItem
import ir.welveto.app.app.scenarios.filter.FilterActivity
import ir.welveto.app.app.scenarios.filter.FilterHelper
import ir.welveto.app.helpers.DebouncedTextWatcher
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.SimpleTextWatcher
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JSearchSuggest
import ir.welveto.app.models.JService
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.models.response.JResSearchKeyword
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.hideSoftInputInActivity
import ir.welveto.app.util.invisible
import ir.welveto.app.util.makeVisible

import kotlinx.android.synthetic.main.fragment_search.*

import org.koin.android.ext.android.get

class SearchFragment : BaseFragment() {

    /**
     * Created lazily and scoped to this fragment. It holds the service, filter, current suggest
     * and selected tags that the methods below read and replace.
     */
    val viewModel: SearchViewModel by lazy {
        ViewModelProviders.of(this).get(SearchViewModel::class.java)
    }

    /**
     * Set only by readArguments. It is null when the fragment has no arguments bundle.
     */
    var searchKeyword: String? = null
        private set

    /**
     * Stays null until setupSearchInput runs from resetShowcase. attachTextWatcherDelayed and
     * onDestroyView add and remove this same instance.
     */
    private var searchDebouncer: DebouncedTextWatcher? = null
    /**
     * Used only for keywordRestoreTask, so onDestroy and onDestroyView can cancel that one delayed
     * post. The other delayed posts use new Handler objects and are never cancelled.
     */
    private val handler = Handler()

    /**
     * setText runs every text watcher attached to the field at that moment.
     */
    private val keywordRestoreTask = Runnable {
        search_keyword_edit.setText(searchKeyword)
    }

    /**
     * Holds the suggestion rows. showSuggestions clears and refills it, and suggestionAdapter
     * renders it.
     */
    private val suggestionItems = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val suggestionAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>> = FastAdapter.with(suggestionItems)
    private var pagerAdapter: TabsPagerAdapter? = null

    /**
     * Swaps the tab backgrounds when selection changes. Position 0 is the post tab and 1 is the
     * business tab, which follows the order in createTabFragments.
     */
    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabUnselected(tab: TabLayout.Tab) {
            val tabPosition = tab.position
            resetTabBackground(tab_layout, tabPosition)
        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            val tabPosition = tab.position
            highlightTab(tab_layout, tabPosition)
            val isPostTab = tabPosition == 0
            // Reports true for the post tab and false for the business tab.
            get<AnalyticsTracker>().trackSearchChangeTab(isPostTab)
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
        }
    }

    /**
     * The fallback 1 applies only when there is no arguments bundle at all. A bundle without
     * "key_dest" gives 0 from Bundle.getInt. A value of 2 selects business-only mode in
     * setupHeader, requestSearch and updateTabVisibility.
     */
    private fun getDestination(): Int =
        arguments?.getInt("key_dest") ?: 1

    companion object {

        /**
         * Every parameter is written into the arguments bundle, and location and service may be
         * null. readArguments and resetShowcase read these keys back.
         */
        fun create(
            destination: Int = 1,
            keyword: String = "",
            serviceIdc: String = "",
            location: LatLng? = null,
            service: JService? = null
        ): SearchFragment {
            return SearchFragment().apply {
                arguments = Bundle().apply {
                    putInt("key_dest", destination)
                    putString("bundle_key_search_keyword", keyword)
                    putString("bundle_key_service_idc", serviceIdc)
                    putParcelable("bundle_key_search_on_display_service_id", service)
                    putParcelable("bundle_key_latlng", location)
                }
            }
        }

    }

    /**
     * The list order fixes the tab positions used across this class: posts at 0, businesses at 1.
     * The business fragment receives the same destination.
     */
    private fun createTabFragments(): List<BaseFragment> {
        val fragments = ArrayList<BaseFragment>()
        fragments.add(SearchPostFragment())
        fragments.add(BusinessSearchFragment.newInstance(getDestination()))
        return fragments
    }

    /**
     * Tabs only exist after resetShowcase gives view_pager its adapter, so this must run after
     * that. highlightTab and resetTabBackground cast customView to TextView, so they depend on
     * this call.
     */
    private fun addTabs() {
        val inflater = LayoutInflater.from(context)
        val businessTabView = inflater.inflate(R.layout.item_tab_general, null)
        (businessTabView as TextView).text = getLocalizedString(R.string.search_msg_business)
        businessTabView.typeface = FontCache.loadRegular(context!!)
        val businessTab = tab_layout.getTabAt(1)
        businessTab?.customView = businessTabView

        val postTabView = inflater.inflate(R.layout.item_tab_general, null)
        (postTabView as TextView).text = getLocalizedString(R.string.search_msg_post)
        postTabView.typeface = FontCache.loadRegular(context!!)
        val postTab = tab_layout.getTabAt(0)
        postTab?.customView = postTabView
    }

    private fun readArguments() {
        searchKeyword = arguments?.getString("bundle_key_search_keyword", "")
        // Falls back to an empty string when the key or the bundle is missing.
        viewModel.serviceIdc = arguments?.getString("bundle_key_service_idc", "") ?: ""
        // Stays null when create was given no location.
        viewModel.location = arguments?.getParcelable("bundle_key_latlng")
        searchKeyword?.let { keyword ->
            if (!keyword.isNullOrBlank()) {
                // A blank or absent keyword schedules nothing, so there is nothing for onDestroy to
                // cancel.
                handler.postDelayed(keywordRestoreTask, 2000L)
            }
        }

    }

    private fun setupHeader() {
        tv_category_icon.setOnClickListener {
            push(CategoryFragment())
        }

        // In business-only mode the category shortcut is hidden and the hint and title switch to
        // business wording.
        if (getDestination() == 2) {
            tv_category_icon.gone()
            search_keyword_edit.hint = getLocalizedString(R.string.search_keyword_hint_business)
            simple_nav_bar_title_text?.text = getLocalizedString(R.string.title_search_business)
        }

        // When the config flag is off, the filter button keeps whatever visibility the layout
        // gives it.
        if (get<AppConfigSharedPref>().isFilterAvailable) {
            tv_display_filter.makeVisible()
        }
    }

    private fun setupSuggestionList() {
        rv_suggestion.layoutManager = LinearLayoutManager(activity)
        rv_suggestion.adapter = suggestionAdapter
        // Returning true marks the click as handled, but only for SuggestItem rows.
        suggestionAdapter.onClickListener = { _, _, item, _ ->
            if (item is SuggestItem) {
                onSuggestionSelected(item)
                true
            } else {
                false
            }
        }
        rv_suggestion.addItemDecoration(SearchDividerDecoration(getColor(R.color.line_grayLight_grayDark)))
    }

    /**
     * Sets up two separate watchers. One updates the icon right away, and the other, the
     * debouncer, is created here but attached only by attachTextWatcherDelayed.
     */
    private fun setupSearchInput() {
        search_keyword_edit.addTextChangedListener(object : SimpleTextWatcher() {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A non-empty field shows the close icon, and clicking that icon clears the field
                // (see the listener below).
                if ((s?.length ?: 0) > 0) {
                    search_icon_text.setText(R.string.icon_close_circle_outline)
                } else {
                    search_icon_text.setText(R.string.icon_search)
                }
            }

        })

        // onDebouncedText is called once typing pauses for 2000 ms, and blank text is ignored.
        searchDebouncer = object : DebouncedTextWatcher(2000L) {

            override fun onDebouncedText(s: String?) {
                if (!s.isNullOrBlank()) {
                    requestSearch(s)
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
            }

        }

        // The IME search action skips the debounce wait by going through performSearch. The action
        // is consumed even when the field is blank and nothing is searched.
        search_keyword_edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!search_keyword_edit.text.isNullOrBlank()) {
                    performSearch(search_keyword_edit.text.toString())
                }
                true
            } else {
                false
            }
        }

        search_icon_text.setOnClickListener {
            search_keyword_edit.text?.clear()
        }
    }

    // Re-attaches the debounced watcher after a short delay so restored text does not trigger a search
    private fun attachTextWatcherDelayed() {
        search_keyword_edit?.removeTextChangedListener(searchDebouncer)
        Handler().postDelayed({
            search_keyword_edit?.addTextChangedListener(searchDebouncer)
        }, 1000L)
    }

    private fun observeSearchResults() {
        // Uses the fragment as the lifecycle owner, so results stop arriving once the fragment is
        // destroyed.
        viewModel.repository.keywordLiveData.observe(this, Observer { value ->
            showSearchResult(value)
        })
    }

    private fun observeFilterTags() {
        viewModel.selectedTags.observe(this, Observer { value ->
            showTags(value)
        })
    }

    /**
     * A null value, which clearFilterTags posts, is ignored and leaves the tag view unchanged.
     */
    private fun showTags(tagItems: List<TagItem>?) {
        if (tagItems == null) {
            return
        }
        // Removing a tag reapplies the current suggest text and service, so the result tabs
        // refresh without that filter.
        tag_view_filter.updateTags(tagItems, false, true, TagViewColorData()) { position ->
            val tagItem = tag_view_filter.items[position]
            viewModel.removeFilter(tagItem)
            applySuggestion(JSearchSuggest(text = viewModel.suggest.text, service = viewModel.service))
        }
    }

    /**
     * Loading swaps the search icon for the progress bar, and Success and Error swap them back. If
     * Success has no data, the field text is applied directly, so the user still gets results
     * without choosing a suggestion.
     */
    private fun showSearchResult(result: ApiResult<JResSearchKeyword>?) {
        when (result) {
            is ApiResult.Loading -> {
                pb_search_nav_bar.makeVisible()
                search_icon_text.invisible()
            }
            is ApiResult.Success -> {
                pb_search_nav_bar.gone()
                search_icon_text.makeVisible()
                val successResponse = result.response
                val searchResponse = successResponse.result
                if (!searchResponse?.data.isNullOrEmpty()) {
                    // The response tag is used as the text of the leading "all" row.
                    showSuggestions(searchResponse?.data!!, successResponse.tag)
                    rv_suggestion.makeVisible()
                } else {
                    applySuggestion(JSearchSuggest(text = search_keyword_edit.text.toString(), service = viewModel.service))
                }
            }
            is ApiResult.Error -> {
                pb_search_nav_bar.gone()
                search_icon_text.makeVisible()
            }
            else -> {}
        }
    }

    /**
     * Cancels any pending debounce and hides the keyboard before searching, so the search runs
     * once and at once.
     */
    private fun performSearch(keyword: String) {
        searchDebouncer?.debounceTimer?.cancel()
        activity?.hideSoftInputInActivity()
        requestSearch(keyword)
    }

    private fun requestSearch(keyword: String?) {
        if (keyword.isNullOrBlank()) {
            return
        }
        // Business-only mode never asks for suggestions and applies the keyword as a suggest with
        // only its text set.
        if (getDestination() != 2) {
            viewModel.requestSuggest(keyword)
        } else {
            applySuggestion(JSearchSuggest(keyword))
        }
    }

    /**
     * setText runs the attached watchers, so the debounce timer is cancelled after it. This keeps
     * the chosen suggestion from also starting a delayed requestSearch.
     */
    private fun onSuggestionSelected(item: SuggestItem) {
        search_keyword_edit.setText(item.data.text)
        searchDebouncer?.debounceTimer?.cancel()
        updateService(item.data.service)
        applySuggestion(item.data)
    }

    private fun updateService(newService: JService?) {
        // Services are compared by id. Two null ids count as equal, so filters are kept, while any
        // other change clears the tags before the new service is stored.
        if (newService?.id != viewModel.service?.id) {
            clearFilterTags()
            viewModel.service = newService
        }
    }

    /**
     * The text is a single space so that updateTabVisibility sees non-empty text and can show the
     * tab bar for a preselected service.
     */
    private fun showInitialSuggestion() {
        val service = viewModel.service
        if (service != null) {
            applySuggestion(JSearchSuggest(text = " ", service = service))
        }
    }

    /**
     * Hides the suggestion list, stores the suggest and publishes it, then recomputes which tabs
     * are shown.
     */
    private fun applySuggestion(suggest: JSearchSuggest) {
        rv_suggestion.gone()
        viewModel.suggest = suggest
        viewModel.suggestLiveData.setValue(suggest)
        updateTabVisibility()
    }

    /**
     * Three cases. With non-empty text, no posts-only filter and destination 1, the bar is shown
     * and the configured default tab is selected after 500 ms. With a posts-only filter, the bar
     * is hidden and tab 0 is selected. With empty text, the bar is hidden and tab 1 is selected.
     * With text in destination 2, nothing changes.
     */
    private fun updateTabVisibility() {
        val isInPostOnlyMode = viewModel.hasPostsOnlyFilter()
        if (viewModel.suggest.text.isNotEmpty() && !isInPostOnlyMode) {
            if (getDestination() != 2) {
                cvg_tab_layout.makeVisible()
                Handler().postDelayed({
                    val defaultTab = get<AppConfigSharedPref>().searchDefaultTab
                    tab_layout?.getTabAt(defaultTab)?.select()
                }, 500)
            }
        } else {
            cvg_tab_layout.gone()
            Handler().postDelayed({
                val defaultTabPosition = when (isInPostOnlyMode) {
                    true -> 0
                    false -> 1
                }
                tab_layout?.getTabAt(defaultTabPosition)?.select()
            }, 500)
        }
    }

    /**
     * Clears the tags, then keeps only the filters marked default and rebuilds tags from them.
     * When there are none, the filter becomes null.
     */
    private fun clearFilterTags() {
        tagView_filter?.items?.clear()
        tagView_filter?.adapter?.notifyDataSetChanged()
        viewModel.selectedTags.setValue(null)

        val defaultFilters = viewModel.filter?.filters?.filter { it.isDefault == true }
        if (!defaultFilters.isNullOrEmpty()) {
            viewModel.filter = JResFilter(defaultFilters.toMutableList())
            FilterHelper.buildFilterTags(context!!, viewModel.filter, viewModel.selectedTags)
        } else {
            viewModel.filter = null
        }
    }

    private fun openServiceSelection() {
        // This class name is passed as the tag, and the picked service comes back as a
        // SERVICE_SELECTED_STICKY event in onMessageEvent.
        val tag = SearchFragment::class.java.name
        val fragment = ServiceSelectionFragment.newInstance(tag)
        push(fragment)
    }

    /**
     * Sends the current service and filter to the filter screen. Request code 8569 is matched in
     * onActivityResult.
     */
    private fun openFilterScreen() {
        val intent = Intent(context, FilterActivity()::class.java)
        intent.putExtra("extra_selected_service", viewModel.service)
        intent.putExtra("extra_range_type", FilterActivity.RangeType.RANGE)
        intent.putExtra("extra_page_type", 2)
        intent.putExtra("extra_filter_data", viewModel.filter)
        startActivityForResult(intent, 8569)
        activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    /**
     * The first row is an "all" entry whose service has an empty id; the rows after it copy each
     * suggestion. For example, three suggestions give four rows. The caller already checks that
     * the list is not empty, so suggests[0] exists.
     */
    private fun showSuggestions(suggests: ArrayList<JSearchSuggest>, keyword: String?) {
        suggestionItems.clear()
        suggestionItems.add(SuggestItem(JSearchSuggest(text = keyword ?: suggests[0].text, service = JService("", getLocalizedString(R.string.msg_all)))))
        for (suggest in suggests) {
            suggestionItems.add(SuggestItem(suggest))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        handler.removeCallbacks(keywordRestoreTask)
    }

    override fun onDestroyView() {
        view?.let { hideSoftInput(it) }
        // Detaches the debouncer so no delayed search fires against a view that is gone.
        search_keyword_edit.removeTextChangedListener(searchDebouncer)
        handler.removeCallbacks(keywordRestoreTask)
        super.onDestroyView()
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            MessageType.SERVICE_SELECTED_STICKY -> {
                // The sticky event is removed first so it is not delivered again.
                removeSticky(event)
                updateService(event.input as JService)
                openFilterScreen()
            }
            else -> {}
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only successful results for request code 8569. An edit-service request reopens
        // the picker. Returned filter data rebuilds the tags and is applied, with empty text
        // padded to one space so the tabs show.
        if (resultCode == Activity.RESULT_OK && requestCode == 8569) {
            if (data == null) throw NullPointerException()
            when {
                data.hasExtra("extra_edit_service") -> {
                    openServiceSelection()
                }
                data.hasExtra("extra_filter_data") -> {
                    viewModel.filter = data.getParcelableExtra("extra_filter_data")
                    FilterHelper.buildFilterTags(context!!, viewModel.filter, viewModel.selectedTags)
                    if (viewModel.suggest.text.isEmpty()) {
                        viewModel.suggest.text = " "
                    }
                    applySuggestion(JSearchSuggest(text = viewModel.suggest.text, service = viewModel.service))
                }
            }
        }

    }

    override fun getLayoutId() = R.layout.fragment_search

    override fun getTitleRes() = R.string.title_search

    override fun getScreenNameRes() = R.string.screen_search

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Reads the arguments first so searchKeyword and the view model fields are set before the
        // view is used.
        readArguments()
        attachTextWatcherDelayed()
    }

    override fun resetShowcase() {
        super.resetShowcase()
        MySharedPref(activity?.application as Context)
        setupSearchInput()
        // Must be set before showInitialSuggestion, which runs at the end of this method.
        viewModel.service = arguments?.getParcelable("bundle_key_search_on_display_service_id")

        // The tabs are created from the pager's adapter, and addTabs, highlightTab and select all
        // need them to exist.
        tab_layout.setupWithViewPager(view_pager)
        val fragmentManager = this.childFragmentManager
        pagerAdapter = TabsPagerAdapter(fragmentManager, createTabFragments())
        view_pager.adapter = pagerAdapter
        // With paging disabled, the pages can only be changed through the tabs.
        view_pager.disablePaging()

        addTabs()

        tab_layout.addOnTabSelectedListener(tabSelectedListener)

        // Highlights tab 1 directly, in case selecting it fires no onTabSelected.
        highlightTab(tab_layout, 1)

        tab_layout?.getTabAt(1)?.select()

        setupHeader()

        setupSuggestionList()

        observeSearchResults()

        observeFilterTags()

        showInitialSuggestion()

        tv_display_filter.setOnClickListener {
            openFilterScreen()
        }

    }

    /**
     * Assumes addTabs has set a TextView as the custom view. Otherwise the cast throws.
     */
    fun highlightTab(tabLayout: TabLayout, selectedTabPosition: Int) {
        val selectedTab = tabLayout.getTabAt(selectedTabPosition)
        val textView = selectedTab?.customView as TextView
        textView.setBackgroundResource(R.drawable.sh_rounded_gradient_primary)
    }

    fun resetTabBackground(tabLayout: TabLayout, selectedTabPosition: Int) {
        val selectedTab = tabLayout.getTabAt(selectedTabPosition)
        val textView = selectedTab?.customView as TextView
        textView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Public entry point: fills the field and searches at once. A blank keyword is dropped by
     * requestSearch.
     */
    fun setKeywordAndSearch(keyword: String?) {
        search_keyword_edit.setText(keyword)
        performSearch(search_keyword_edit.text.toString())
    }

}
