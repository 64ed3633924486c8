/*
 * Holds the filter screen's state. It asks FilterRepository to load filters for a service, exposes
 * the repository's live data, and keeps the last merged list in resFilter. updateFilters copies
 * the user's earlier selections onto each new list by matching ids, so a reload keeps them. The
 * stored user location is applied on a first load and on each read of defaultFilters. Dependencies
 * come from Koin through get.
 */
package ir.welveto.app.app.scenarios.filter

import ir.welveto.app.app.base.KoinViewModel
import ir.welveto.app.models.JFilter
import ir.welveto.app.models.JService
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.viewmodel.FilterRepository
import org.koin.core.get

class FilterViewModel : KoinViewModel() {
    private val repository: FilterRepository = get()
    var rangeType: FilterActivity.RangeType? = null
    var pageType = -1
    var editingFilterId: String = ""

    /**
     * Sets selectLocation on matching filters in place; the list itself is not copied.
     */
    private fun applyUserLocation(filters: List<JFilter>) {
        filters.forEach {
            if (it.id == "000000000000000000000000")
                it.selectLocation = get<MySharedPref>().userLocationData
        }
    }

    /**
     * Also true for an empty list, because a count of 0 equals a size of 0.
     */
    fun areAllDefault(filters: List<JFilter>) = filters.count { it.isDefault == true } == filters.size

    /**
     * The getter runs on every access, reading the config again and applying the location to the
     * returned list each time.
     */
    val defaultFilters get() = get<AppConfigSharedPref>().defaultFilterList?.apply {
        applyUserLocation(this)
    }

    val filterLiveData = repository.filtersLiveData

    var resFilter: JResFilter? = null

    var service: JService? = null
    fun loadFilters(serviceId: String, isRequestByHistory: Int) {
        repository.loadFilters(serviceId, isRequestByHistory)
    }


    fun updateFilters(filtersValue: List<JFilter>?) {

        // Clearing resFilter here makes the next non-empty list count as a first load, so it gets
        // the user location again.
        if (filtersValue.isNullOrEmpty()) {
            this.resFilter = null
            return
        }

        // The location is applied only when there is no earlier list. After that, the location
        // comes from the old filters through the id match below.
        if (this.resFilter == null) applyUserLocation(filtersValue)


        // For each incoming filter, looks for an old filter with the same id and copies its six
        // selection fields. Filters with no match keep the selections they arrived with.
        filtersValue.forEach { f ->
            resFilter?.filters?.forEach { oldValue ->
                if (f.id == oldValue.id) {

                    f.selectCombo = oldValue.selectCombo
                    f.selectSwitch = oldValue.selectSwitch
                    f.selectRange = oldValue.selectRange
                    f.selectExactRange = oldValue.selectExactRange
                    f.selectLocation = oldValue.selectLocation
                    f.selectMultiChoice = oldValue.selectMultiChoice
                }

            }

        }
        // The new resFilter holds a fresh mutable list, but it contains the same filter objects
        // that were passed in.
        this.resFilter = JResFilter(filters = filtersValue.toMutableList())


    }

}
