/*
 * Shows a two-list category browser: a single-select list of root categories and a second list
 * that grows into a drill-down path of subcategories. The root group comes from the
 * activity-scoped view model through loadServices(null). Selecting a category clears the second
 * list, adds that service as an expanded header and, once its load succeeds, appends its children.
 * Clicking a child opens a search for a leaf, expands a parent (dropping its siblings and
 * appending its children), or collapses it (dropping everything below it and reloading its
 * parent's children). The view model's selected service is the shared state used to ignore results
 * that belong to an earlier selection.
 */
package ir.welveto.app.app.category

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.ISelectionListener
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.SelectExtension
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.services.category.ServiceCategoryItem
import ir.welveto.app.app.services.category.ServiceCategoryThumbItem
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.search.SearchFragment
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JService
import ir.welveto.app.models.ServiceGroup
import ir.welveto.app.util.getColor

class SubCategoryFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    companion object {

        /**
         * Stores the category position to preselect under "bundle_key_index"; readInitialIndex
         * reads it back.
         */
        fun newInstance(index: Int): SubCategoryFragment {
            val bundle = Bundle()
            bundle.putInt("bundle_key_index", index)
            val fragment = SubCategoryFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun getScreenNameRes(): Int = R.string.screen_sub_categories

    override fun getStatusBarColor(): Int = this.getColor(R.color.nav_bar_dark)

    override fun getToolbarTitleView(): TextView =
        requireView().findViewById<MyMediumTextView>(ResourceIds.simple_nav_bar_title_text)

    override fun getLayoutId(): Int = R.layout.fragment_sub_category

    /**
     * The category list is a FastAdapter that holds categoryItems and uses categorySelection for
     * selection; bindListeners wires them together.
     */
    private val categoryAdapter = FastAdapter<ServiceCategoryThumbItem>()
    private val categorySelection = SelectExtension(categoryAdapter)
    private val categoryItems = ItemAdapter<ServiceCategoryThumbItem>()
    private val subcategoryAdapter = FastAdapter<ServiceCategoryItem>()
    private val subcategoryItems = ItemAdapter<ServiceCategoryItem>()
    /**
     * Id of the category the selection listener last acted on, so a repeated event for the same
     * category does not reload the second list.
     */
    private var selectedServiceId: String? = null
    private lateinit var viewModel: CategoryViewModel

    /**
     * Creates the view model and starts the root load here; viewModel is lateinit, so any method
     * that reads it fails if it runs before this.
     */
    override fun setupBackKeyListener() {
        super.setupBackKeyListener()
        // initialize viewModel
        initViewModel()
    }

    /**
     * Only attaches the already configured adapters to the views and makes this fragment the
     * pull-to-refresh handler.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)
            .setOnRefreshListener(this)

        initViewExtras()

        // initialize recycler views
        setupRecyclerViews()
    }

    private fun initViewExtras() {}

    /**
     * Adapters and listeners are fields, so they are wired once here, before any view exists, and
     * are reused by every view created later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Finds the row's adapter position from the item identifier and rebinds that row, so a changed
     * expanded state gets redrawn.
     */
    private fun notifySubItemChanged(serviceId: Long) {
        subcategoryAdapter.notifyAdapterItemChanged(subcategoryItems.getAdapterPosition(serviceId))
    }

    /**
     * Rebinds only when the state actually changes, so repeated calls with the same value do
     * nothing.
     */
    private fun setSubItemExpanded(serviceId: Long, expanded: Boolean) {
        val serviceCategoryItem =
            subcategoryItems.adapterItems[subcategoryItems.getAdapterPosition(serviceId)]
        if (serviceCategoryItem != null && serviceCategoryItem.isExpanded != expanded) {
            if (expanded) {
                serviceCategoryItem.expand()
            } else {
                serviceCategoryItem.collapse()
            }

            notifySubItemChanged(serviceId)
        }
    }

    private fun clearSubcategoryItems() {
        subcategoryItems.clear()
    }

    /**
     * On success, builds one thumb item per child of the root group and replaces the category list
     * with them, then selects and scrolls to the initial index. It expects a result whose children
     * list is present and has no null entries; Loading and Error results are ignored.
     */
    private fun loadCategories() {
        viewModel.loadServices(null).observe(this, Observer {
            if (it != null) {
                when (it) {
                    is ApiResult.Success -> {
                        val thumbItems =
                            List(it.response.result?.children?.size!!) { index ->
                                ServiceCategoryThumbItem(it.response.result?.children!![index]!!)
                            }
                        categoryItems.set(thumbItems)

                        // select initial category
                        categorySelection.select(readInitialIndex())
                        // and scroll to it
                        requireView().findViewById<RecyclerView>(ResourceIds.categoryList)
                            .scrollToPosition(readInitialIndex())
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Records the service as selected before each load. Example: choosing root A with clearList
     * true gives [A expanded, a1, a2]; opening a1 with clearList false first drops a2 in
     * openCategory, then appends a1's children, giving [A, a1, x1, x2].
     */
    private fun loadSubcategories(service: JService, clearList: Boolean) {
        viewModel.setSelectedService(service)
        viewModel.loadServices(service).observe(this, Observer {
            when (it) {

                is ApiResult.Loading -> {
                    showRefreshing()
                }
                is ApiResult.Success -> {
                    requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)
                        .isRefreshing = false
                    // show items only if the loaded group belongs to the selected service
                    val selectedService = viewModel.getSelectedService() ?: service
                    // loadSubcategories calls setSelectedService on every load, so a late response
                    // for an earlier selection is ignored here.
                    if (selectedService == it.response.result?.service) {
                        // The header is rebuilt from the view model's selected service and
                        // expanded right away, so it shows as the open root of the path.
                        if (clearList) {
                            clearSubcategoryItems()

                            val vmSelectedService =
                                ServiceCategoryItem(
                                    viewModel.getSelectedService() ?: service,
                                    showIcon = true,
                                    fullWidthDivider = false
                                )
                            subcategoryItems.add(vmSelectedService)

                            setSubItemExpanded(vmSelectedService.identifier, true)

                        }
                        showChildren(it.response.result)
                    }
                }
                is ApiResult.Error -> {
                    // The error path stops the spinner as well, so a failed load never leaves it
                    // running.
                    showError(it.message)
                }
            }
        })
    }

    /**
     * Returns 0 when there are no arguments or the key is missing.
     */
    private fun readInitialIndex(): Int = arguments?.getInt("bundle_key_index", 0) ?: 0

    /**
     * Categories allow one selection at a time and respond to taps only. Each subcategory click is
     * first logged with the item's name, then handled by onSubItemClick.
     */
    private fun bindListeners() {
        categoryAdapter.apply {
            addAdapter(0, categoryItems)
            addExtension(categorySelection)
        }
        categorySelection.apply {
            isSelectable = true
            multiSelect = false
            selectOnLongClick = false
            selectionListener = object : ISelectionListener<ServiceCategoryThumbItem> {
                override fun onSelectionChanged(item: ServiceCategoryThumbItem, selected: Boolean) {
                    // The same check runs for selection and deselection events, because the
                    // selected flag is not read; only an id that differs from the last one starts
                    // a load.
                    if (selectedServiceId == null || selectedServiceId != item.data.id) {
                        selectService(item.data)
                        selectedServiceId = item.data.id
                    }
                }
            }
        }

        // setup sub-category list adapter
        subcategoryAdapter.apply {
            addAdapter(0, subcategoryItems)
        }.apply {
            onClickListener = { view: View?, _: IAdapter<ServiceCategoryItem>, item: ServiceCategoryItem, position: Int ->

                EventTracker(appContext)
                    .trackEvent(
                        EventTracker.EventType.CATEGORY_CHILD, mapOf(
                            getString(R.string.key_event_service_name) to subcategoryItems.getAdapterItem(
                                position
                            ).data.name
                        )
                    )

                onSubItemClick(view, position, item)

            }
        }
    }

    private fun setupRecyclerViews() {
        // setup category recycler-view
        requireView().findViewById<RecyclerView>(ResourceIds.categoryList).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = categoryAdapter
        }
        // setup sub-category recycler-view
        requireView().findViewById<RecyclerView>(ResourceIds.subcategoryList).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = subcategoryAdapter
        }
    }

    private fun initViewModel() {
        // The view model is scoped to the host activity, so other fragments in that activity share
        // it, including its selected service.
        viewModel = ViewModelProviders.of(activity!!).get(CategoryViewModel::class.java)
        loadCategories()
    }

    private fun onLeafServiceClicked(service: JService) {
        push(SearchFragment.create(service = service))
    }

    private fun selectService(service: JService) {
        loadSubcategories(service, clearList = true)
    }

    private fun showRefreshing() {
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).isRefreshing = true
    }

    private fun showError(msg: String?) {
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).isRefreshing =
            false
        showToast(msg!!)
    }

    /**
     * Every branch returns true. An item whose parent is null or empty acts as a back press, a
     * leaf opens a search, and an item with children is toggled and then opened or collapsed
     * according to its new state.
     */
    private fun onSubItemClick(
        view: View?,
        position: Int,
        item: ServiceCategoryItem
    ): Boolean {
        if (item.data.parent.isNullOrEmpty()) {
            // handle clicks on an item without parent as back-press
            activity?.onBackPressed()
        } else {
            // if item does not have child treat it as clicked service
            if (!item.data.hasChild) {
                onLeafServiceClicked(item.data)
            } else {
                // toggle the expanded state of the clicked item
                item.toggle()

                if (item.isExpanded) {
                    openCategory(item)
                } else {
                    collapseItem(item)
                }
            }
        }



        return true
    }

    /**
     * Appends one item per child to the end of the list; it expects a non-null group with a
     * children list and no null entries.
     */
    private fun showChildren(service: ServiceGroup?) {
        val serviceItems = List(service?.children?.size!!) {
            ServiceCategoryItem(service.children[it]!!, false, true)
        }
        subcategoryItems.add(serviceItems)
    }

    /**
     * Example: from [A, a1, x1, x2], collapsing a1 drops x1 and x2 and redraws a1. If the view
     * model knows a1's group and that group's parent A, a1 is removed as well and A is reloaded
     * without clearing, which appends A's children again: [A, a1, a2].
     */
    private fun collapseItem(item: ServiceCategoryItem) {
        // collapse items after this one
        collapseItemsAfter(item)
        notifySubItemChanged(item.identifier)

        val serviceGroup = viewModel.getServiceGroup(item.data.id)
        serviceGroup?.parent?.let {
            subcategoryItems.removeByIdentifier(item.identifier)
            loadSubcategories(it, clearList = false)
        }
    }

    private fun openCategory(item: ServiceCategoryItem) {
        // collapse other categories
        collapseSiblings(item.data)
        notifySubItemChanged(item.identifier)
        loadSubcategories(item.data, false)
    }

    /**
     * Gathers identifiers first and removes them afterwards, because each removal shifts the
     * positions the loop reads.
     */
    private fun collapseItemsAfter(item: ServiceCategoryItem) {
        val itemsToRemove = ArrayList<Long>()
        val startPos = subcategoryItems.getAdapterPosition(item)

        for (pos in startPos + 1..subcategoryItems.adapterItems.lastIndex) {
            itemsToRemove.add(subcategoryItems.getAdapterItem(pos).identifier)
        }

        for (child in itemsToRemove) {
            subcategoryItems.removeByIdentifier(child)
        }
    }

    /**
     * Drops only items that have the same parent as the service and are not the service itself.
     * The header and items under other parents stay in the list.
     */
    private fun collapseSiblings(service: JService) {
        // collect items to collapse
        val itemsToRemove = ArrayList<Long>()
        subcategoryItems.adapterItems.forEach {

            if (service.id != it.data.id && service.parent == it.data.parent) {
                itemsToRemove.add(it.identifier)
            }
        }

        // remove identified items from list
        for (identifier in itemsToRemove) {
            subcategoryItems.removeByIdentifier(identifier)
        }
    }

    /**
     * Reloads the selected root category with clearList true, which rebuilds the whole second
     * list; this expects at least one category to be selected.
     */
    override fun onRefresh() {

        val index = categorySelection.selections.first()

        val rootService =
            categoryItems.getAdapterItem(index).data
        selectService(rootService)
    }
}
