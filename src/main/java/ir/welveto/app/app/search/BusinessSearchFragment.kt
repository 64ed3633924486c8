/*
 * Shows a search list that starts with saved history and trend suggestions, then switches to paged
 * business results whenever the shared view model publishes a new suggestion. resetShowcase wires
 * everything: it builds the list, subscribes to the suggestion, recommendation and result
 * LiveData, and requests recommendations. A new suggestion clears state and requests page 1, the
 * endless scroll listener requests later pages, and each successful page appends rows and advances
 * pageIndex. Tapping a history or trend row sends its keyword back to the parent SearchFragment.
 * Tapping a business either opens its detail or, in destination 2, asks for a chat dialog that
 * then opens ChatMessageFragment.
 */
package ir.welveto.app.app.search

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.components.MyFragmentActivity
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.chat.ChatMessageFragment
import ir.welveto.app.app.broadcast.completion.BroadcastRequestFragment
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.app.feed.post.BusinessResultItem
import ir.welveto.app.app.feed.post.SearchDividerDecoration
import ir.welveto.app.app.feed.post.SearchHeaderItem
import ir.welveto.app.app.feed.post.SearchRecommendItem
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.app.ui.search.SearchViewModel
import ir.welveto.app.helpers.recycler.EmptyItem
import ir.welveto.app.helpers.recycler.EndlessScrollListener
import ir.welveto.app.helpers.recycler.PageCalculator
import ir.welveto.app.models.JSearchSuggest
import ir.welveto.app.models.JTrend
import ir.welveto.app.models.completeRegionString
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResSearchRecommend
import ir.welveto.app.models.response.JResSearchResult
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toPersianNum
import kotlinx.android.synthetic.main.fragment_business_search.*
import org.koin.android.ext.android.get

class BusinessSearchFragment : BaseFragment() {
	/**
	 * Assigned in resetShowcase before setupResultList, which needs it because showSearchHistory
	 * reads from it.
	 */
	lateinit var pref: MySharedPref


	/**
	 * Counts result pages handled. It stays 0 until the first non-empty page, which decides both
	 * the empty state and the count header.
	 */
	private var pageIndex = 0
	/**
	 * Total from the server response, checked by loadThrottle to decide whether a requested page
	 * still exists.
	 */
	private var totalCount = 0


	/**
	 * Registered as sub-adapter 0 of resultAdapter in setupResultList, so every row passes through
	 * this list: headers, history, trends, results and the empty item.
	 */
	private val resultItems = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
	private val resultAdapter = FastAdapter<IItem<out RecyclerView.ViewHolder>>()
	/**
	 * Its pageSize is sent as the page size of every submitSearch call.
	 */
	private val loadThrottle = PageCalculator(50)

	/**
	 * Created in setupResultList, so showErrorMessage and resetSearchState must not run before
	 * that.
	 */
	private lateinit var scrollListener: EndlessScrollListener

	/**
	 * Scoped to the parent fragment, so this state is shared with SearchFragment.
	 */
	val viewModel: SearchViewModel by lazy { ViewModelProviders.of(parentFragment!!).get(SearchViewModel::class.java) }


	/**
	 * Appends to the list without clearing it, newest entry first because stored order is
	 * reversed. It adds nothing, not even the header, when history is empty.
	 */
	private fun showSearchHistory() {
		val entry = pref.getSearchHistory()
		if (entry.isNotEmpty()) {
			resultItems.add(SearchHeaderItem(getLocalizedString(R.string.title_search_history), R.color.search_header_item_back))
			entry.reversed().forEach {
				resultItems.add(SearchRecommendItem(it, SearchRecommendItem.ItemType.RECENT))
			}
		}
	}


	/**
	 * A null list adds nothing, and an empty one adds no header, so the argument-less call on
	 * error has no visible effect.
	 */
	private fun showTrends(trends: List<JTrend>? = listOf()) {
		trends?.let {
			if (it.isNotEmpty()) {
				resultItems.add(SearchHeaderItem(getLocalizedString(R.string.title_search_trend), R.color.search_header_item_back))
			}
			trends.forEach { trend ->
				resultItems.add(SearchRecommendItem(trend.name, SearchRecommendItem.ItemType.RECOMMENDED))
			}
		}
	}


	companion object {
		fun newInstance(destination: Int): BusinessSearchFragment {
			val fragment = BusinessSearchFragment()
			val bundle = Bundle()
			bundle.putInt("key_dest", destination)
			fragment.arguments = bundle
			return fragment
		}
	}

	/**
	 * Defaults to 1 without arguments. Value 2 switches result taps to chat-dialog creation and
	 * enables observeDialogEvents.
	 */
	private fun getDestination(): Int = arguments?.getInt("key_dest") ?: 1

	private fun setupResultList() {
		if (resultItems.itemList.size() > 0)
			resultItems.itemList.clear(0)

		// Result rows are only reachable through this adapter at order 0.
		resultAdapter.addAdapter(0, resultItems)
		rv_business_search.layoutManager = LinearLayoutManager(activity)
		rv_business_search.adapter = resultAdapter
		resultAdapter.onClickListener = { _, _, item, _ -> onItemSelected(item) }

		scrollListener = object : EndlessScrollListener(10) {
			override fun onLoadMore(page: Int) {
				loadMoreIfAllowed(page)
			}
		}
		// Starts in history mode: a divider decoration, no bottom padding, and no paging listener.
		detachScrollListener()

		showSearchHistory()
	}

	/**
	 * Pages beyond what totalCount allows are ignored. The request uses the current
	 * viewModel.suggest, not the one that started the search.
	 */
	private fun loadMoreIfAllowed(page: Int) {
		if (loadThrottle.isPageInRange(totalCount, page))
			runSearch(viewModel.suggest, page)

	}

	private fun observeDialogEvents() {
		viewModel.dialogEvent?.observe(this, Observer {
			// getContentIfNotHandled hands each event over once, so re-observing does not reopen
			// an old chat.
			it.getContentIfNotHandled()?.let { result ->
				when (result) {
					is ApiResult.Loading -> {
						progress_layout_container.visibility = View.VISIBLE
					}
					is ApiResult.Success -> {
						progress_layout_container.visibility = View.GONE
						result.response.result?.dialog.run {
							// When the dialog is missing, the chat opens with an empty id, type 0
							// and an empty title.
							val dialogTitle = this?.secondBusiness?.completeRegionString() ?: ""
							this@BusinessSearchFragment.replaceFragment(ChatMessageFragment.newInstance(this?.id
									?: "", this?.type ?: 0, dialogTitle, suggestions = this?.suggestions))
						}
					}
					is ApiResult.Error -> {
						progress_layout_container.visibility = View.GONE
					}
				}
			}
		})
	}

	private fun observeSuggestions() {
		viewModel.suggestLiveData.observe(this,
				Observer {
					// Every emitted suggestion discards the current list and starts again at page
					// 1.
					restartSearch(it)
				}
		)
	}

	private fun observeRecommendations() {
		viewModel.recommendLiveData.observe(this,
				Observer { recommendation ->
					when (recommendation) {
						is ApiResult.Loading -> {
							makeVisible(progress_layout_container)
						}
						is ApiResult.Success -> {
							gone(progress_layout_container)
							// Trends are shown only when no service filter is selected.
							if (!viewModel.hasService()) {
								showTrends(recommendation.response.result?.trends)
							}
							// Inside the lambda, this is the fragment. Removing the observer after
							// the first final result keeps trends from being appended a second
							// time.
							viewModel.recommendLiveData.removeObservers(this)
						}
						is ApiResult.Error -> {
							gone(progress_layout_container)
							showTrends()
							viewModel.recommendLiveData.removeObservers(this)
						}
					}
				})
	}

	private fun observeSearchResults() {
		viewModel.resultLiveData.observe(this, Observer { result -> handleSearchResult(result) })
	}

	private fun showErrorMessage(message: String) {
		// Clears the listener's loading flag so scrolling can ask for the page again.
		scrollListener.setLoading(false)
		context?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
	}


	/**
	 * Returns true when the click is consumed, false for headers and the empty item.
	 */
	private fun onItemSelected(item: IItem<out RecyclerView.ViewHolder>): Boolean {
		when (item) {
			is SearchRecommendItem -> {
				EventTracker(appContext).trackEvent(if (item.itemType == SearchRecommendItem.ItemType.RECENT) EventTracker.EventType.SEARCH_SELECT_RECENT else EventTracker.EventType.SEARCH_SELECT_RECOMMENDED, mapOf(getString(R.string.key_event_search_value) to item.data))
				(parentFragment as SearchFragment).setKeywordAndSearch(item.data)
				view?.let { hideSoftInput(it) }
				return true
			}
			is BusinessResultItem -> {
				// Any destination except 2 logs analytics and opens the business. Destination 2
				// asks the view model for a dialog, whose result arrives through dialogEvent.
				if (getDestination() != 2) {
					get<AnalyticsTracker>().trackSearchItemClick(false)
					openBusinessDetail(item.data.id)
				} else {
					viewModel.findOrCreateDialogWithBusiness(item.data.id)
				}
				view?.let { hideSoftInput(it) }
				return true
			}
			else -> return false
		}
	}

	private fun handleSearchResult(result: ApiResult<JResSearchResult>) {
		when (result) {
			is ApiResult.Loading -> {
				makeVisible(progress_layout_container)
			}
			is ApiResult.Success -> {
				// The query is saved to history on every successful page, including later ones.
				viewModel.suggest.text.also {
					pref.putSearchHistory(it)
				}
				gone(progress_layout_container)
				// An empty first page shows only the empty item and returns before pageIndex
				// grows, so the next response is still treated as the first.
				if (pageIndex == 0) {
					if (result.response.result?.data.isNullOrEmpty()) {
						resultItems.clear()
						resultItems.add(EmptyItem(iconRes = R.string.icon_smiley_sad, messageRes = R.string.msg_empty_general))
						return
					}
				}
				// After the first non-empty page this becomes 1, so the count header below is
				// added exactly once.
				pageIndex++



				totalCount = result.response.result?.count!!
				if(pageIndex == 1){
					// For a count of 120, the localized template is filled with 120 and its digits
					// are converted to Persian numerals.
					val headerText = getLocalizedString(R.string.all_item_count).format(totalCount).toPersianNum()
					resultItems.add(SearchHeaderItem(headerText, R.color.search_header_item_back))
				}
				// Null entries are dropped. Details are also kept in viewModel.businessDetails,
				// which restartSearch clears.
				result.response.result?.data?.filterNotNull()?.toTypedArray()?.let { details ->
					viewModel.businessDetails.addAll(details)
					resultItems.add(details.map {
						BusinessResultItem(it)
					})
				}

			}
			is ApiResult.Error -> {
				gone(progress_layout_container)
				showErrorMessage(result.message ?: "")
			}
		}
	}

	private fun runSearch(suggest: JSearchSuggest, page: Int) {
		// Empty text leaves result mode: it restores history, plus trends only if recommendations
		// already loaded successfully.
		if (suggest.text.isNotEmpty()) {
			val text = suggest.text.trim()
			val serviceId = suggest.service?.id
			viewModel.submitSearch(page = page, pageSize = loadThrottle.pageSize, query = text, categoryId = serviceId)
		} else {
			detachScrollListener()
			showSearchHistory()
			if (viewModel.recommendLiveData.value is ApiResult.Success) {
				val recommendation = viewModel.recommendLiveData.value as ApiResult.Success<JResSearchRecommend>
				showTrends(recommendation.response.result?.trends)
			}
		}
	}

	private fun openBusinessDetail(businessId: String) {
		// Under MainActivity the current screen is popped first. Under MyFragmentActivity the
		// activity finishes after the push.
		if (activity is MainActivity) {
			pop()
		}
		pushWithDelay(BusinessDetailFragment.newInstance(businessId), false)
		if (activity is MyFragmentActivity)
			activity?.finish()
	}

	private fun removeItemDecorations() {
		// Removes from the last index down, so removals do not shift the indices still to be
		// visited.
		for (i in rv_business_search.itemDecorationCount - 1 downTo 0)
			rv_business_search.removeItemDecorationAt(i)
	}

	private fun resetSearchState() {
		resultItems.clear()
		// Result mode: decorations removed, bottom padding added, paging enabled. The scroll state
		// is reset afterwards.
		attachScrollListener()
		scrollListener.resetState()
		pageIndex = 0
		totalCount = 0
	}

	private fun restartSearch(suggest: JSearchSuggest) {
		// Cached details from the previous query are dropped before page 1 is requested.
		viewModel.businessDetails.clear()
		resetSearchState()
		runSearch(suggest, 1)
	}

	private fun applyBottomPadding() {
		rv_business_search.setPadding(0, 0, 0, dpToPx(8))
	}

	private fun detachScrollListener() {
		// Each call adds a divider, and attachScrollListener removes every decoration when
		// switching back.
		rv_business_search.addItemDecoration(SearchDividerDecoration(getColor(R.color.line_grayLight_grayDark)))
		rv_business_search.setPadding(0, 0, 0, 0)
		rv_business_search.removeOnScrollListener(scrollListener)
	}

	private fun attachScrollListener() {
		removeItemDecorations()
		applyBottomPadding()
		rv_business_search.addOnScrollListener(scrollListener)
	}

	override fun getLayoutId(): Int = R.layout.fragment_business_search
	override fun getScreenNameRes(): Int = R.string.screen_search_business

	override fun initViews(view: View, savedInstanceState: Bundle?) {}

	/**
	 * Setup runs here rather than in initViews. setupResultList comes before the observers because
	 * their callbacks use scrollListener and the list.
	 */
	override fun resetShowcase() {
		super.resetShowcase()
		pref = MySharedPref(activity?.application as Context)
		setupResultList()
		observeSuggestions()
		observeRecommendations()
		observeSearchResults()

		if (getDestination() == 2) {
			observeDialogEvents()
		}
		viewModel.loadRecommendations()
		card_whatDoYouNeed.setOnClickListener {
			push(BroadcastRequestFragment.newInstance())
		}
		// Separate from the paging listener: scrolling up shows the card and scrolling down hides
		// it.
		rv_business_search.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)

				if (dy < 0) {
					if (linear_card_business.visibility != View.VISIBLE) {
						makeVisible(linear_card_business)
						return
					}
				}
				if (dy > 0) {
					if (linear_card_business.visibility == View.VISIBLE) {
						gone(linear_card_business)
					}
				}
			}
		})

	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
