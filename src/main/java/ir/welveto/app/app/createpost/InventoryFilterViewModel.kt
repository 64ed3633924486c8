/*
 * Keeps price and stock for each combination of a post's filter values, or one stock count when
 * there are no combinations. generateInventoryFilters expands the filters that have selected
 * choices into every combination. It stores each under its client-side id in inventoryFilterMap,
 * then restores price and inventory from the selectedInventoryFilters snapshot by matching id.
 * loadFromPost fills the map and snapshot from a saved post, and resetSelectedFilters retakes the
 * snapshot after edits. The map feeds the summary text and, as stripped copies, the list used to
 * edit the post.
 */
package ir.welveto.app.app.createpost

import android.app.Application
import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.JFilter
import ir.welveto.app.models.JInventoryFilter
import ir.welveto.app.models.JInventoryFilter.Filter
import ir.welveto.app.models.JPost
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.getColor

class InventoryFilterViewModel(application: Application) : BaseViewModel(application) {

    // public
    var filters: ArrayList<JFilter>? = null
    /**
     * The single count used when generalInventory is true; it is set from the post in loadFromPost
     * and from the general input row on submit.
     */
    var inventory: Int? = null
    // false when the inventory is kept per filter combination, true for a single general inventory
    var generalInventory: Boolean? = null

    /**
     * Keyed by each entry's getClientSideId value; a second entry with the same id replaces the
     * first. Insertion order follows the combination order, which sets the order of rows and
     * summary lines.
     */
    val inventoryFilterMap = LinkedHashMap<String, JInventoryFilter>()
    /**
     * Holds the map's own entry objects at snapshot time, so values survive after
     * generateInventoryFilters replaces the map's objects.
     */
    private val selectedInventoryFilters = ArrayList<JInventoryFilter>()


    private fun applySavedValues() {

        // Each generated entry takes price and inventory from the snapshot entry with the same id,
        // first match only. Entries with no match keep the zeros they were built with, and
        // snapshot entries for combinations that no longer exist are ignored.
        val values = inventoryFilterMap.values
        for (filter in values) {
            for (selectedInventoryFilter in selectedInventoryFilters) {
                if (filter.id == selectedInventoryFilter.id) {
                    filter.price = selectedInventoryFilter.price
                    filter.inventory = selectedInventoryFilter.inventory
                    break
                }
            }
        }
    }


    // Builds every combination that takes one selected value from each filter
    private fun buildFilterCombinations(list: ArrayList<JFilter>, index: Int = 0, output: ArrayList<ArrayList<Filter>> = ArrayList(), currentInFilters: ArrayList<Filter> = ArrayList()): ArrayList<ArrayList<Filter>> {
        // Every filter has contributed one value, so the path is one finished combination.
        // Example: choices {Red, Blue} and {S, M, L} give six lists in the order Red/S, Red/M,
        // Red/L, Blue/S, Blue/M, Blue/L.
        if (index == list.size) {
            output.add(currentInFilters)
            return output
        }

        for (selectMultiOption in list[index].selectMultiChoice) {

            // Each branch gets its own list; appending to currentInFilters directly would make
            // every combination share one growing list.
            val newInFilter = ArrayList<Filter>()
            newInFilter.addAll(currentInFilters)
            // The filter id is forced non-null, so a filter without an id throws here.
            newInFilter.add(Filter(list[index].id!!, selectMultiOption.name, selectMultiOption.value))

            // output comes from the top-level call's default and is passed down, so every level
            // adds to the same list.
            buildFilterCombinations(list, index + 1, output, newInFilter)
        }

        return output
    }

    fun resetSelectedFilters() {
        selectedInventoryFilters.clear()
        // Only per-combination mode keeps a snapshot. With a general or unknown mode it stays
        // empty, so no combination values carry into a later generateInventoryFilters.
        if (generalInventory == false)
            selectedInventoryFilters.addAll(inventoryFilterMap.values)
    }

    fun loadFromPost(post: JPost) {
        selectedInventoryFilters.clear()
        // The map is not cleared here, so existing entries whose ids differ from the saved ones
        // stay in it.
        if (post.inventoryFilters?.size ?: 0 > 0) {
            val savedFilters = ArrayList<JInventoryFilter>()
            for (savedFilter in post.inventoryFilters!!) {
                // Ids come from the same getClientSideId used in generateInventoryFilters, which
                // is how saved values are matched to regenerated entries.
                savedFilter.id = savedFilter.getClientSideId()
                savedFilters.add(savedFilter)
                inventoryFilterMap[savedFilter.id!!] = savedFilter
            }
            // At this point the snapshot and the map hold the same objects.
            selectedInventoryFilters.addAll(savedFilters)
            generalInventory = false
        } else {
            inventory = post.inventory
            generalInventory = true
        }
    }

    fun buildSummaryText(context: Context): SpannableStringBuilder {
        val fullSpannedString = SpannableStringBuilder("")
        // Each entry becomes one line: its value names joined by " / ", the right-to-left mark
        // resource, ": ", the price passed through addCurrency, " / ", the inventory and the piece
        // label. There is no newline after the last line.
        inventoryFilterMap.values.forEachIndexed { index, inventoryFilter ->
            var filterNames = ""
            inventoryFilter.filters.forEachIndexed { i, filter ->
                val separator = if (i == 0) "" else " / "
                filterNames += separator + filter.name
            }
            val inventoryText = inventoryFilter.price.toString().addCurrency(getAppContext()) + " / " + inventoryFilter.inventory + " " + getStringById(R.string.all_piece)
            val spannableString = SpannableString(filterNames + getStringById(R.string.right_to_left_mark) + ": " + inventoryText + if (inventoryFilterMap.values.size - 1 == index) "" else "\n")
            // colors the filter names and the mark after them
            spannableString.setSpan(ForegroundColorSpan(getColor(context, R.color.text_black_white)), 0, filterNames.length + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            fullSpannedString.append(spannableString)
        }
        return fullSpannedString
    }

    /**
     * Entries are copied, and names and ids are cleared on the copies. The map's own values keep
     * theirs, so rows, later submits and the snapshot still match them by id.
     */
    fun buildInventoryFilterList(): ArrayList<JInventoryFilter> {
        val inventoryFilterList = ArrayList<JInventoryFilter>()
        val filterValues = inventoryFilterMap.values
        for (filter in filterValues) {
            // The inner list is copied element by element too. A plain copy would share the Filter
            // objects, so nulling names below would also blank the names in the map that the
            // summary uses.
            val copy = filter.copy(filters = filter.filters.mapTo(ArrayList()) { it.copy() })
            copy.filters.forEach {
                it.name = null
            }
            copy.id = null
            inventoryFilterList.add(copy)
        }
        return inventoryFilterList
    }

    fun generateInventoryFilters() {
        // The map is rebuilt on every call; entered values survive only through the snapshot.
        inventoryFilterMap.clear()
        if (filters == null || filters?.isEmpty() == true)
            return
        // Filters with no selected choice are dropped. If none remain, the map stays empty, and
        // the fragment then shows a single general inventory row.
        val selectedFilters = filters!!.filter { it.selectMultiChoice.size > 0 }.toCollection(ArrayList())
        if (selectedFilters.isEmpty())
            return
        val filterCombinations = buildFilterCombinations(selectedFilters)
        for (combination in filterCombinations) {
            // Combinations start at zero until applySavedValues below copies saved values onto
            // matching ids.
            val inventoryFilter = JInventoryFilter(inventory = 0, price = 0, filters = combination)
            inventoryFilter.id = inventoryFilter.getClientSideId()
            inventoryFilterMap[inventoryFilter.id!!] = inventoryFilter
        }

        applySavedValues()
    }

    fun applyPostFilterNames(post: JPost) {
        // Each value of a saved combination takes its name from the first post filter with the
        // same id and value; unmatched values keep their name. Nothing changes when post.filters
        // is null, and the post's own objects are changed in place.
        post.inventoryFilters?.forEach { inventoryFilter ->
            inventoryFilter.filters.forEach { inventoryFilterFactor ->
                post.filters?.let { postFilters ->
                    for (filter in postFilters) {
                        if (inventoryFilterFactor.id == filter.id && inventoryFilterFactor.value == filter.value) {
                            inventoryFilterFactor.name = filter.name
                            break
                        }
                    }
                }
            }
        }
    }

    // The create-post screen shares this view model (same owner key) and reads it through these
    fun isCountBased(): Boolean? = generalInventory

    fun setCountBased(countBased: Boolean?) {
        generalInventory = countBased
    }

    fun inventoryCount(): Int? = inventory

    /**
     * Returns the live map values, so changing an item changes the map entry.
     */
    fun inventoryFilterItems() = inventoryFilterMap.values

    /**
     * Builds fresh stripped copies on every call rather than returning the map's entries.
     */
    fun inventoryFilters(): ArrayList<JInventoryFilter> = buildInventoryFilterList()

    fun filtersDescription(context: Context) = buildSummaryText(context)

    fun setPost(post: JPost) = applyPostFilterNames(post)
}
