/*
 * Holds the search screen's state and forwards requests to a repository, exposing that
 * repository's live data for recommendations, results and the feed. Requests combine the caller's
 * arguments with state kept here: serviceIdc, location and the filter converted by FilterHelper.
 * Removing a filter tag clears that filter's selection and rebuilds the tag list in selectedTags.
 * The service setter keeps service null unless it has a non-blank id, and hasService reads that.
 */
package ir.welveto.app.app.ui.search

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.scenarios.filter.FilterHelper
import ir.welveto.app.app.feed.FeedViewModel
import ir.welveto.app.models.JSearchBusinessDetail
import ir.welveto.app.models.JSearchSuggest
import ir.welveto.app.models.JService
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.viewmodel.SearchViewModel as SearchRepository
import ir.welveto.app.util.toEnglishNum

/**
 * Search screen state: service idc, chosen location, service and filter, plus the live data for
 * recommendations, suggestions and results.
 */
class SearchViewModel(application: Application) : FeedViewModel(application) {

    val repository = SearchRepository(application)

    val recommendLiveData = repository.recommendLiveData
    /**
     * Unlike the other live data, this one is created here rather than taken from the repository.
     */
    val suggestLiveData = MutableLiveData<JSearchSuggest>()
    val resultLiveData = repository.resultLiveData
    val businessDetails = ArrayList<JSearchBusinessDetail>()
    var serviceIdc = ""
    var suggest = JSearchSuggest()
    val selectedTags = MutableLiveData<List<MyTagView.TagItem>>()
    var location: LatLng? = null
    // A service without an id is treated as no service
    var service: JService? = null
        set(value) {
            // For example, a JService whose id is "" or null is stored as null, so hasService
            // returns false.
            field = if (value?.id.isNullOrBlank()) {
                null
            } else {
                value
            }
        }
    var filter: JResFilter? = null

    init {
        // Points the inherited feedItemsLive at the repository's feed live data, so observers of
        // the base feed see the repository's values.
        feedItemsLive = repository.feedLiveData
    }

    fun loadRecommendations() {
        repository.loadRecommendations()
    }

    fun hasService(): Boolean {
        return service != null
    }

    fun removeFilter(removedFilter: MyTagView.TagItem) {
        // The filter is matched by id, and every selection kind is cleared. If nothing matches,
        // nothing is cleared, but the tags are still rebuilt from the current filter.
        filter?.filters?.firstOrNull { it.id == removedFilter.id }?.apply {
            selectExactRange = null
            selectRange = null
            selectCombo = null
            selectLocation = null
            selectSwitch = false
            selectMultiChoice = mutableSetOf()
        }
        FilterHelper.buildFilterTags(getAppContext(), filter, selectedTags)
    }

    fun search(keyword: String, serviceId: String?, page: Int, pageSize: Int = 30) {
        // The service id comes from the argument, not from the stored service.
        repository.loadFeed(keyword, page, pageSize, serviceId, pendingPair, FilterHelper.toRequestFilters(filter))
    }

    fun requestSuggest(keyword: String) {
        repository.searchKeywords(keyword)
    }

    fun submitSearch(
        postsOnly: Boolean = false,
        page: Int,
        pageSize: Int = 50,
        sortBy: String? = null,
        query: String,
        categoryId: String? = null,
    ) {
        // The event is tracked with empty parameters before the request is sent.
        EventTracker(getAppContext()).trackEvent(
            EventTracker.EventType.SEARCH_SUBMIT,
            hashMapOf()
        )
        // Digits in the query are normalized with toEnglishNum. serviceIdc and location come from
        // this view model's state rather than from the caller.
        repository.search(
            postsOnly,
            page,
            pageSize,
            sortBy,
            query.toEnglishNum(),
            category = categoryId,
            serviceIdc = serviceIdc,
            latLng = location,
            filters = FilterHelper.toRequestFilters(filter)
        )
    }

    fun hasPostsOnlyFilter(): Boolean {
        // This early return also guarantees that the !! below sees a non-empty list.
        if (filter?.filters.isNullOrEmpty()) return false
        filter!!.filters.forEach {
            // A filter counts only if it has a selected value and postsOnly is exactly true. A
            // null postsOnly counts as false.
            if (it.hasSelectedValue() && it.postsOnly == true) return true
        }
        return false
    }

}
