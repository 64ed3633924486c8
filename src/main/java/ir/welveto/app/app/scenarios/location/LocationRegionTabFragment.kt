/*
 * Shows the neighbourhoods of the city chosen in the activity-wide LocationViewModel as a
 * single-choice list with a text filter. When the view model's city changes, the list is cleared
 * and that city's regions are requested. The neighbourhoods LiveData then fills the list and
 * reselects the stored neighbourhood. Clicking a row stores it as the view model's neighbourhood
 * and clears the search, which restores the full list. The click, filter and restore paths share
 * selectedIds and allItems.
 */
package ir.welveto.app.app.scenarios.location

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.SelectExtension
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyEditText
import ir.welveto.app.app.components.widgets.MyMaterialIconButton
import ir.welveto.app.app.components.widgets.smartrecyclerview.SmartRecyclerView
import ir.welveto.app.app.scenarios.location.singlechoice.RegionSingleChoiceItem
import ir.welveto.app.helpers.SimpleTextWatcher
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.helpers.recycler.DividerItemDecoration
import ir.welveto.app.helpers.recycler.EmptyItem
import ir.welveto.app.models.JRegion
import ir.welveto.app.util.addScrollToTopButton
import ir.welveto.app.util.getColor

class LocationRegionTabFragment : BaseFragment() {
    private val adapter = FastAdapter<DataItem<*>>()
    private val itemAdapter = ItemAdapter<DataItem<*>>()
    private lateinit var viewModel: LocationViewModel
    /**
     * Unfiltered copy of the loaded region rows. The filter reads from it, and the restore path
     * puts it back into itemAdapter.
     */
    private val allItems = mutableListOf<DataItem<*>>()
    private val selectExtension = SelectExtension<DataItem<*>>(adapter)
    /**
     * Identifiers of rows picked by click, in click order. Only new picks are appended, and
     * clearAllButLastSelection trims it back to the last one.
     */
    private var selectedIds = java.util.ArrayList<Long>()

    /**
     * Rebuilds the visible list from allItems on every keystroke, dropping any current selection.
     * Matching is case-sensitive because ignoreCase is false. EmptyItem rows never match, and if
     * no region matches, a single EmptyItem row is shown.
     */
    private fun filterRegions(keyWord: String) {
        itemAdapter.clear()
        selectExtension.deselect()
        val filteredItems = allItems.filter {
            it is RegionSingleChoiceItem && it.data.name?.contains(keyWord, false)!!
        }
        if (filteredItems.isEmpty())
            itemAdapter.add(EmptyItem(iconRes = R.string.icon_smiley_sad, messageRes = R.string.msg_empty_general))
        else itemAdapter.add(filteredItems)
    }

    /**
     * Called from onCreate, so the adapter is configured before setupRecyclerView attaches it.
     * Selection is single and happens on plain clicks, not long clicks.
     */
    private fun setupSelection() {
        selectExtension.isSelectable = true
        selectExtension.multiSelect = false
        selectExtension.selectOnLongClick = false
        adapter.addAdapter(0, itemAdapter)
        adapter.addExtension(selectExtension)
        adapter.onClickListener = onClick@{ _, _, item, position ->
            if (item is RegionSingleChoiceItem) {
                // A click on a row that is not yet selected clears any other selection and records
                // the row's identifier. A click on the already-selected row just selects it again.
                if (!item.isSelected) {
                    if (selectExtension.selections.isNotEmpty())
                        selectExtension.deselect()
                    selectedIds.add(item.identifier)
                }
                selectExtension.select(position)
                // Clearing a non-empty search field fires the watcher with empty text, so
                // clearAllButLastSelection then restores the full list.
                selectRegionAndClearSearch(item)
                return@onClick true
            }
            false
        }
    }

    // Restores the full list and keeps only the most recent selection selected
    private fun clearAllButLastSelection() {
        itemAdapter.clear()
        itemAdapter.add(allItems)
        // Example: selectedIds [5, 9, 12] deselects 5 and 9 by identifier and leaves [12].
        if (selectedIds.size > 1) {
            val lastIndex = selectedIds.last()
            for (index in 0 until selectedIds.lastIndex)
                selectExtension.deselectByIdentifier(selectedIds[index])
            selectedIds.clear()
            selectedIds.add(lastIndex)
        }
        // selections holds adapter positions, so its first entry is passed straight to
        // scrollToPosition.
        if (selectExtension.selections.isNotEmpty()) {
            val selectedId = selectExtension.selections.first()
            requireView().findViewById<SmartRecyclerView>(R.id.location_list).scrollToPosition(selectedId)
        }
    }

    private fun loadRegionsForCity(cityId: String) {
        // The spinner stays on until neighbourhoods emits; showRegions or hideRefreshing turns it
        // off.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
        viewModel.selectCity(cityId)
    }

    private fun setupRecyclerView() {
        requireView().findViewById<SmartRecyclerView>(R.id.location_list).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@LocationRegionTabFragment.adapter
            addItemDecoration(DividerItemDecoration(
                    GradientDrawable().apply {
                        setColor(getColor(R.color.line_grayLight_grayDark))
                    }, bottomOffset = 50f))
            itemAnimator = null

        }
    }


    /**
     * Runs before initViews, so the adapter is set up and observers are registered before the list
     * view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupSelection()
        observeViewModel()
    }

    private fun scrollToSelectedRegion() {
        // After a load, finds the row whose identifier equals the hash of the stored
        // neighbourhood's id, then selects it and scrolls to it.
        viewModel.neighbourhood?.let { selectedRegion ->
            val selectedPosition = adapter.getPosition(selectedRegion.id.hashCode().toLong())
            selectExtension.select(selectedPosition)
            requireView().findViewById<SmartRecyclerView>(R.id.location_list).scrollToPosition(selectedPosition)
        }
    }

    private fun selectRegionAndClearSearch(item: RegionSingleChoiceItem) {
        viewModel.setNeighbourhood(item.data)
        view?.findViewById<MyEditText>(R.id.et_search_keyword)?.text?.clear()
    }

    /**
     * Used by pull-to-refresh: empties both lists and forgets the chosen neighbourhood before
     * reloading.
     */
    private fun resetSearch() {
        itemAdapter.clear()
        allItems.clear()
        viewModel.setNeighbourhood(null)
        view?.findViewById<MyEditText>(R.id.et_search_keyword)?.text?.clear()
    }

    /**
     * Appends without clearing, so callers clear itemAdapter and allItems first, as the city
     * observer and resetSearch do. Example: an empty region list shows one EmptyItem and leaves
     * allItems empty, so later filters also show only the empty row.
     */
    private fun showRegions(regions: ArrayList<JRegion>) {
        val allItems = regions.map {
            RegionSingleChoiceItem(it)
        }
        if (allItems.isNotEmpty()) {
            itemAdapter.add(allItems)
            this.allItems.addAll(allItems)
        } else
            itemAdapter.add(EmptyItem(iconRes = R.string.icon_smiley_sad, messageRes = R.string.msg_empty_general))
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
        scrollToSelectedRegion()
    }

    private fun hideRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }

    /**
     * Attaches the scroll-to-top button to the region list.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        val scrollButton = requireView().findViewById<MyMaterialIconButton>(R.id.scroll_button)
        val recyclerView = requireView().findViewById<SmartRecyclerView>(R.id.location_list)
        recyclerView.addScrollToTopButton(scrollButton)

    }

    private fun observeViewModel() {
        // Scoped to the activity, so every fragment of that activity that requests
        // LocationViewModel this way gets the same instance.
        viewModel = ViewModelProviders.of(activity!!).get(LocationViewModel::class.java)
        viewModel.neighbourhoods.observe(this, Observer {
            // A null list only hides the spinner and leaves the rows as they are.
            if (it != null)
                showRegions(it)
            else hideRefreshing()
        })
        viewModel.cityLiveData.observe(this@LocationRegionTabFragment, Observer {
            // Each new city discards the old rows before requesting that city's regions.
            it?.let {
                itemAdapter.clear()
                allItems.clear()
                loadRegionsForCity(it.id!!)
            }
        })
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setupRecyclerView()
        // Pull-to-refresh reloads the current city's regions. With no city set, nothing is
        // reloaded.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            viewModel.city?.let {
                resetSearch()
                loadRegionsForCity(it.id!!)
            }
        }
        requireView().findViewById<MyEditText>(R.id.et_search_keyword).addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(string: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(string, start, before, count)
                // Empty text restores the full list; any other text filters it.
                if (string.isNullOrEmpty())
                    clearAllButLastSelection()
                else
                    filterRegions(string.toString())
            }
        })
    }

    override fun getLayoutId(): Int = R.layout.fragment_location_region_tab
    override fun getTitleRes() = R.string.title_location_neighbourhood_tab
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
