/*
 * Backs a map screen of businesses. It sends location searches, with the current query text and
 * any chosen filters, to a SearchViewModel, and exposes that repository's one-shot result events
 * as searchResult. Tag chips come from a ServiceRepository's tag LiveData through a mediator that
 * puts an "all" chip first. toTagItems and getSelectedFilters convert between filter lists and
 * chips, and the selected filters can then be passed to search.
 */
package ir.welveto.app.app.businessmap

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.scenarios.filter.FilterHelper
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JFilter
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.models.response.JResSearchResult
import ir.welveto.app.models.util.SingleEvent
import ir.welveto.app.viewmodel.FilterRepository
import ir.welveto.app.viewmodel.SearchViewModel
import ir.welveto.app.viewmodel.ServiceRepository

internal open class BusinessesOnMapViewModel(application: Application) : BaseViewModel(application) {

    private val searchRepository: SearchViewModel = SearchViewModel(application)
    val filterRepository: FilterRepository = FilterRepository(application)

    /**
     * This is the repository's own LiveData object, so the result of every search call arrives
     * here wrapped in a SingleEvent.
     */
    val searchResult: MutableLiveData<SingleEvent<ApiResult<JResSearchResult>>> =
        searchRepository.singleResultEvent
    var selectedCategory = "all"
    /**
     * Sent as the text query with every search call, so set it before calling search.
     */
    var query: String = ""
    private var serviceRepository: ServiceRepository? = ServiceRepository(application)
    var tagItems: MediatorLiveData<ArrayList<MyTagView.TagItem>>? = MediatorLiveData()
        private set

    init {
        // Mirror the repository tags, with an "all" tag prepended as the selected default
        tagItems?.addSource(serviceRepository?.tagsLiveData as LiveData<ArrayList<MyTagView.TagItem>>) { set ->
            set.add(
                0,
                MyTagView.TagItem(
                    "all",
                    "",
                    getLocalizedString(R.string.msg_all),
                    selected = true,
                    hasChild = false,
                    slug = "all"
                )
            )
            // Emits the list the source delivered, now one item longer. For example, three service
            // tags become four chips, with "all" selected at index 0.
            tagItems?.value = set
        }
    }

    fun refresh() {
        filterRepository.loadAllFilters()
    }

    fun search(
        lat: Double,
        lng: Double,
        radius: Double,
        accuracy: Float,
        categoryID: String?,
        filterItems: ArrayList<JFilter>?
    ) {
        // Stays null when filterItems is null or empty, so both cases send no filters with the
        // search.
        var filterRequest: List<ir.welveto.app.models.body.BFilter>? = null
        if (!filterItems.isNullOrEmpty()) {
            filterRequest =
                FilterHelper.toRequestFilters(JResFilter(filterItems.toMutableList()))
        }
        searchRepository.searchResults(
            lat,
            lng,
            radius,
            accuracy,
            categoryID,
            query = query,
            filters = filterRequest
        )
    }

    /**
     * Builds one unselected chip per filter and keeps the filter itself as the chip's data so
     * getSelectedFilters can recover it. A missing id or name becomes an empty string.
     */
    fun toTagItems(filterItems: ArrayList<JFilter>): ArrayList<MyTagView.TagItem> {
        val list = ArrayList<MyTagView.TagItem>()
        for (filter in filterItems) {
            list.add(
                MyTagView.TagItem(
                    filter.id ?: "",
                    getLocalizedString(R.string.icon_add),
                    filter.name ?: "",
                    selected = false,
                    hasChild = false,
                    slug = "",
                    data = filter
                )
            )
        }
        return list
    }

    /**
     * Returns the filters of selected chips in chip order and skips chips whose data is not a
     * JFilter.
     */
    fun getSelectedFilters(filterTagDataSet: ArrayList<MyTagView.TagItem>): ArrayList<JFilter> {
        return filterTagDataSet.filter {
            it.selected && it.data is JFilter
        }.map {
            return@map it.data as JFilter
        }.toCollection(ArrayList()).apply {
            forEach {
                // These are the same objects the chips hold, so setting selectSwitch here is also
                // visible through the chips.
                it.selectSwitch = true
            }
        }
    }
}
