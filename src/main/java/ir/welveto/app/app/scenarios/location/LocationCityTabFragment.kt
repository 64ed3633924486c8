/*
 * Shows the cities held by the activity-scoped LocationViewModel as a searchable, single-choice
 * list with pull-to-refresh. onCreate sets up the selection extension and starts observing
 * cityRegions. initViews then attaches the adapter and the refresh and search listeners, and asks
 * for a load if no list is cached. Loaded cities are kept in allItems as the unfiltered source,
 * while itemAdapter shows either that list, a filtered subset or an empty placeholder. Tapping a
 * city writes it to the view model and clears the search box; if the box held text, the text
 * watcher then restores the full list.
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
import com.mikepenz.fastadapter.IAdapter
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

class LocationCityTabFragment : BaseFragment() {
    
    private val fastAdapter: FastAdapter<DataItem<*>> = FastAdapter()
    private val itemAdapter: ItemAdapter<DataItem<*>> = ItemAdapter()
    private val allItems: MutableList<DataItem<*>> = mutableListOf()
    private val selectExtension: SelectExtension<DataItem<*>> = SelectExtension(fastAdapter)
    /**
     * Identifiers recorded on each tap that picked a new city; updateSelection trims this back to
     * the most recent one.
     */
    private var selectedIds: MutableList<Long> = mutableListOf()
    
    /**
     * Restores the unfiltered list after the search box is emptied, then reconciles the selection.
     * For example, with selectedIds [5, 9, 12], ids 5 and 9 are deselected and the list becomes
     * [12]. It then scrolls to the first selected adapter position, if there is one.
     */
    private fun updateSelection() {
        itemAdapter.clear()
        itemAdapter.set(allItems)
        
        // make sure only one item is selected (meaning, only last click is saved)
        if (selectedIds.size > 1) {
            val lastSelectedId = selectedIds.last()
            for (i in 0 until selectedIds.size.minus(1)) {
                selectExtension.deselectByIdentifier(selectedIds[i])
            }
            selectedIds.clear()
            selectedIds.add(lastSelectedId)
        }
        
        // scroll to selected position
        if (selectExtension.selections.isNotEmpty()) {
            requireView().findViewById<SmartRecyclerView>(R.id.location_list)
                .scrollToPosition(selectExtension.selections.first())
        }
    }
    
    /**
     * Shows the spinner and asks the view model to reload. The new list arrives through the
     * cityRegions observer from setupViewModel, which also stops the spinner.
     */
    private fun refreshRegions() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
        viewModel.reset()
    }
    
    /**
     * Shows only the cities whose name contains filter, matched case-sensitively against allItems.
     * The current selection is dropped first, so a city must be tapped again after filtering.
     * Items other than RegionSingleChoiceItem never match, so a placeholder is never carried into
     * the filtered list.
     */
    private fun filterRegions(filter: String) {
        itemAdapter.clear()
        selectExtension.deselect()
        val filteredItems = allItems.filter { dataItem ->
            when (dataItem) {
                is RegionSingleChoiceItem -> dataItem.data.name?.contains(filter)!!
                else -> false
            }
        }
        
        // show proper layout depending on the new list is empty or not
        if (filteredItems.isEmpty()) {
            itemAdapter.add(
                EmptyItem(
                    imageRes = R.string.icon_smiley_sad,
                    messageRes = R.string.msg_empty_general
                )
            )
        } else {
            itemAdapter.set(filteredItems)
        }
    }
    
    /**
     * Runs in onCreate, so itemAdapter and the single-select extension are registered on
     * fastAdapter before setupRecyclerView attaches it.
     */
    private fun setupSelection() {
        selectExtension.apply {
            isSelectable = true
            selectWithItemUpdate = false
            multiSelect = false
        }
        fastAdapter.addAdapter(0, itemAdapter)
        fastAdapter.addExtension(selectExtension);
        fastAdapter.onClickListener = { _: View?, _: IAdapter<DataItem<*>>, item: DataItem<*>, position: Int ->
            if (item is RegionSingleChoiceItem) {
                // A new choice clears the previous selection and records its id. Tapping the city
                // that is already selected only re-selects it and sends it to the view model
                // again.
                if (!item.isSelected) {
                    if (selectExtension.selections.isNotEmpty())
                        selectExtension.deselect()
                    selectedIds.add(item.identifier)
                }
                selectExtension.select(position)
                onCitySelected(item)
            }
            // return value tells the list if click was used up or not
            item is RegionSingleChoiceItem
        }
    }
    
    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<SmartRecyclerView>(R.id.location_list)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(activity!!)
            adapter = fastAdapter
            val dividerDrawable = GradientDrawable().apply {
                setColor(this@LocationCityTabFragment.getColor(R.color.line_grayLight_grayDark))
            }
            addItemDecoration(
                DividerItemDecoration(
                    mDrawable = dividerDrawable, bottomOffset = 50.0F
                )
            )
            // With no animator, list swaps and selection changes redraw without change animations.
            itemAnimator = null
        }
    }
    
    private lateinit var viewModel: LocationViewModel
    private fun setupViewModel() {
        // Scoped to the activity, so it is shared with other fragments of that activity and
        // outlives this fragment's view.
        viewModel = ViewModelProviders.of(activity!!).get(LocationViewModel::class.java)
        viewModel.cityRegions.observe(this, Observer { list ->
            if (list != null) {
                showRegions(list)
            } else {
                hideRefreshing()
            }
        })
    }
    
    private fun hideRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }
    
    /**
     * Appends the loaded cities to allItems, so a reload must clear allItems first, as the swipe
     * handler does through clearSearch. An empty list shows the placeholder and leaves allItems
     * unchanged. If the view model already holds a city, the item whose identifier is the hash of
     * that city's id is selected and scrolled to.
     */
    private fun showRegions(cities: ArrayList<JRegion>) {
        val dataItems = cities.map { RegionSingleChoiceItem(it) }
        if (dataItems.isNotEmpty()) {
            itemAdapter.set(dataItems)
            allItems.addAll(dataItems)
        } else {
            itemAdapter.add(
                EmptyItem(
                    imageRes = R.string.icon_smiley_sad,
                    messageRes = R.string.msg_empty_general
                )
            )
        }
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
        viewModel.city?.apply {
            val index = fastAdapter.getPosition(this.id.hashCode().toLong())
            selectExtension.select(index)
            val recyclerView = requireView().findViewById<SmartRecyclerView>(R.id.location_list)
            recyclerView.scrollToPosition(index)
        }
    }
    
    /**
     * Publishes the choice to the shared view model and empties the search box. If the box held
     * text, this fires the watcher in initViews, which calls updateSelection to show the full list
     * again.
     */
    private fun onCitySelected(item: RegionSingleChoiceItem) {
        viewModel.setCity(item.data)
        view?.findViewById<MyEditText>(R.id.et_search_keyword)?.text?.clear()
    }
    
    /**
     * Resets the list, the cached items, the chosen city and the search text before a
     * pull-to-refresh reload, so showRegions does not append the new cities to the old ones.
     */
    private fun clearSearch() {
        itemAdapter.clear()
        allItems.clear()
        viewModel.setCity(null)
        view?.findViewById<MyEditText>(R.id.et_search_keyword)?.text?.clear()
    }
    
    override fun resetShowcase() {
        super.resetShowcase()
        requireView().findViewById<SmartRecyclerView>(R.id.location_list).addScrollToTopButton(
            requireView().findViewById<MyMaterialIconButton>(R.id.scroll_button)
        )
    }
    
    /**
     * Depends on onCreate having run setupSelection and setupViewModel, since it uses fastAdapter
     * and the lateinit viewModel.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setupRecyclerView()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            clearSearch()
            refreshRegions()
        }
        requireView().findViewById<MyEditText>(R.id.et_search_keyword).addTextChangedListener(
            object : SimpleTextWatcher() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    super.onTextChanged(s, start, before, count)
                    if (s.isNullOrEmpty()) {
                        updateSelection()
                    } else {
                        filterRegions(s.toString())
                    }
                }
            })
        // Loads only when the view model holds no list yet, so a recreated view reuses the cached
        // cities.
        if (viewModel.cityRegions.value == null) {
            refreshRegions()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupSelection()
        setupViewModel()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    override fun getTitleRes(): Int {
        return R.string.title_location_city_tab
    }
    
    override fun getLayoutId(): Int {
        return R.layout.fragment_location_city_tab
    }
    
}
