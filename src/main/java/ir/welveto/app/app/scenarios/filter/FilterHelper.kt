/*
 * Converts filter selections between server form, UI tags and request bodies, all keyed by filter
 * id. applyFilterValues writes saved values into the select fields of a service's JFilter list.
 * buildFilterTags turns those select fields into tags, and toRequestFilters turns them into
 * BFilter request entries. Locations travel as a [longitude, latitude] point in both directions.
 */
package ir.welveto.app.app.scenarios.filter

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.models.JFilter
import ir.welveto.app.models.JPostFilter
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.body.BFilter
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.util.getDynamicString

object FilterHelper {

    /**
     * Mutates the matching JFilter objects in place, and every available filter sharing the id is
     * updated. Types other than 1 to 5 and 10 are ignored. Multi-choice values are appended, so
     * applying the same list twice duplicates them.
     */
    fun applyFilterValues(
        filtersWithValue: List<JPostFilter>,
        availableServiceFilters: ArrayList<JFilter>
    ) {
        filtersWithValue.forEach { filterWithValue ->
            availableServiceFilters.filter { it.id == filterWithValue.id }.forEach {
                when (filterWithValue.filterType) {
                    1 -> it.selectCombo = JFilter.FilterValue(filterWithValue.name!!, filterWithValue.value)
                    2 -> it.selectSwitch = filterWithValue.value != 0L
                    3 -> it.selectMultiChoice.add(JFilter.FilterValue(filterWithValue.name!!, filterWithValue.value))
                    4 -> it.selectExactRange = filterWithValue.value
                    // point holds longitude at index 0 and latitude at index 1, so point [51.4,
                    // 35.7] gives LatLng(35.7, 51.4).
                    5 -> it.selectLocation = LocationData(
                        city = JRegion(filterWithValue.cityId, filterWithValue.cityName, point = filterWithValue.point),
                        region = JRegion(filterWithValue.regionId, filterWithValue.regionName, point = filterWithValue.point),
                        latLng = LatLng(filterWithValue.point[1], filterWithValue.point[0])
                    )
                    10 -> it.selectText = filterWithValue.valueText
                }
            }
        }
    }
    /**
     * Emits one tag per filter with a switch, location, exact range, range, combo or multi-choice
     * selection. Text selections get no tag, and a null filter posts an empty list. Setting value
     * on the LiveData must happen on the main thread.
     */
    fun buildFilterTags(ctx: Context, filter: JResFilter?, filterTagObserver: MutableLiveData<List<MyTagView.TagItem>>) {
        val tags = mutableListOf<MyTagView.TagItem>()
        filter?.filters?.forEach {
            if (it.selectSwitch || it.selectLocation != null || it.selectExactRange != null || it.selectRange != null || it.selectCombo != null || it.selectMultiChoice.isNotEmpty())
                tags.add(MyTagView.TagItem(
                    it.id!!,
                    getDynamicString(ctx, R.string.icon_close_circle_fill),
                    it.name!!,
                    false,
                    false,
                    it.id
                ))
        }

        filterTagObserver.value = tags
    }

    /**
     * Returns null only for a null input; otherwise it returns a list with one BFilter per filter
     * that has a selection, possibly empty.
     */
    fun toRequestFilters(filter: JResFilter?): List<BFilter>? {
        if (filter == null) return null

        val out = ArrayList<BFilter>()

        filter.filters.forEach { f ->
            val selectFilter: BFilter? = if (f.selectSwitch) {
                BFilter(f.id!!, listOf(BFilter.FilterValue(1)))
            } else if (f.selectCombo != null) {
                f.selectCombo!!.let { combo ->
                    BFilter(f.id!!, listOf(BFilter.FilterValue(combo.value)))
                }
            } else if (f.selectRange != null) {
                f.selectRange!!.let { range ->
                    when {
                        // For example, range (100, 500) sends min 100 and max 500, (null, 500)
                        // sends only max 500, and (100, null) falls to the min-only branch.
                        range.first != null && range.second != null -> // Has min and max value
                            BFilter(f.id!!, listOf(BFilter.FilterValue(null, null, range.first, range.second)))
                        range.second != null -> // has max value
                            BFilter(f.id!!, listOf(BFilter.FilterValue(null, null, null, range.second)))
                        else -> // has min value
                            BFilter(f.id!!, listOf(BFilter.FilterValue(null, null, range.first)))
                    }
                }
            } else if (f.selectLocation != null) {
                f.selectLocation!!.let { loc ->
                    BFilter(f.id!!, listOf(BFilter.FilterValue(null, listOf(loc.latLng.longitude, loc.latLng.latitude))))
                }
            } else if (f.selectExactRange != null) {
                f.selectExactRange!!.let {
                    BFilter(f.id!!, listOf(BFilter.FilterValue(it)))
                }
            } else if (f.selectMultiChoice.isNotEmpty()) {
                // Sends one value per chosen option, in selection order.
                BFilter(f.id!!, f.selectMultiChoice.map {
                    BFilter.FilterValue(it.value)
                })
            } else if (!f.selectText.isNullOrBlank()) {
                BFilter(f.id!!, listOf(BFilter.FilterValue(valueText = f.selectText)))
            } else {
                null
            }

            if (selectFilter != null)
                out.add(selectFilter)
        }

        return out
    }

}
