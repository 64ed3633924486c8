/*
 * Shows a paged list of the user's orders that can be filtered by status tags. The fragment keeps
 * the paging and filter state (page, isLastPage, selectedStatus) in OrderHistoryViewModel, starts
 * fetches through it, and receives results by observing the repository's orders LiveData. A page-1
 * result replaces the list, and later pages are appended. A downward scroll near the end asks for
 * the next page. An empty result or an error ends paging or rolls it back.
 */
package ir.welveto.app.app.ordercart

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyTagView.TagItem
import ir.welveto.app.helpers.recycler.EmptyItem
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_order_history.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class OrderHistoryFragment : BaseFragment() {
    companion object {
        /**
         * The type string is read back by readBundleArguments into selectedStatus, so a null type
         * means no status filter.
         */
        fun newInstance(type: String? = null) = OrderHistoryFragment().apply {
            val mBundle = Bundle().apply {
                putString("BUNDLE_KEY_TYPE", type)

            }
            arguments = mBundle
        }
    }

    override fun getScreenNameRes(): Int =
        R.string.screen_order_history
    override fun getTitleRes(): Int =
        R.string.title_order_history
    override fun getLayoutId(): Int =
        R.layout.fragment_order_history

    private val viewModel: OrderHistoryViewModel by viewModel()
    private val itemAdapter = ItemAdapter<IItem<*>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)


    /**
     * Arguments are read before loadStatusTags because the view model builds its tag list lazily
     * on first access and marks the selected tag from selectedStatus at that moment.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        readBundleArguments()
        swipe_refresh.setOnRefreshListener {
            reloadFromStart()
        }
        setupRecyclerView()
        loadStatusTags()
        observeOrders()
    }

    /**
     * Starts the first fetch at page 1 with whatever filter is currently in the view model.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        reloadFromStart()
    }

    private fun readBundleArguments() {
        viewModel.selectedStatus = arguments?.getString("BUNDLE_KEY_TYPE")
    }

    private fun observeOrders() {
        // The observer is bound to the fragment's lifecycle, so results that arrive while the
        // fragment is not started are delivered later.
        viewModel.userRepo.ordersLiveData.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> {
                    // With rows already shown only the pull-to-refresh spinner appears, and the
                    // full-screen progress overlay is used for an empty list.
                    if (itemAdapter.adapterItemCount > 0)
                        swipe_refresh?.isRefreshing = true
                    else
                        transparent_progress_layout_container.makeVisible()
                }

                is ApiResult.Success -> {
                    // Results are copied into an ArrayList, and a null or empty result falls to
                    // the end-of-data branch below.
                    val orders = it.response.result?.toCollection(ArrayList())
                    when {
                        !orders.isNullOrEmpty() -> {
                            // For page 1 the scroll position is saved before the list is cleared
                            // and restored after the new rows are added, so a refresh keeps the
                            // user's place; later pages just append and leave scrolling alone.
                            val previousState: Parcelable? = if (viewModel.page == 1) {
                                recyclerView.layoutManager?.onSaveInstanceState()
                            } else {
                                null
                            }
                            if (viewModel.page == 1) {
                                itemAdapter.clear()
                            }
                            orders.forEach {
                                itemAdapter.add(OrderCartAdapter(it))
                            }
                            if (previousState != null) {
                                recyclerView.layoutManager?.onRestoreInstanceState(previousState)
                            }
                        }
                        else -> {
                            // Marking the last page stops the scroll listener from asking for
                            // more, and an empty first page shows the placeholder instead.
                            viewModel.isLastPage = true
                            if (viewModel.page == 1) {
                                resetToEmptyState()
                            }
                        }
                    }
                    transparent_progress_layout_container.gone()
                    swipe_refresh?.isRefreshing = false
                }

                is ApiResult.Error -> {
                    // A failed later page rolls the counter back so the next scroll retries it,
                    // for example a failure on page 3 sets page to 2 and the next scroll requests
                    // 3 again.
                    if (viewModel.page == 1) {
                        resetToEmptyState()
                    } else {
                        viewModel.page--
                    }
                    transparent_progress_layout_container.gone()
                    swipe_refresh?.isRefreshing = false
                }
            }
        })
    }

    /**
     * Replaces every row with a single placeholder item.
     */
    private fun resetToEmptyState() {
        itemAdapter.clear()
        itemAdapter.add(
            EmptyItem(
                imageRes = R.string.icon_page_view,
                messageRes = R.string.order_history_msg_empty_list
            )
        )
    }

    private fun loadStatusTags() {
        viewModel.statusTags?.let {
            setupStatusTags(it)
        }
    }

    private fun setupStatusTags(tagList: ArrayList<TagItem>) {
        val colorData = TagViewColorData()
        colorData.init(TagViewColorData.DisplayType.DEFAULT)
        tagViewContainer.makeVisible()
        tagView.updateTags(
            tagList, false, true,
            colorData
        ) { selectedIndex ->
            viewModel.statusTags?.let {
                // selectedIndex indexes statusTags. The "all" tag has a blank id and maps to a
                // null status, meaning no filter.
                val selectedType = it[selectedIndex]
                if (selectedType.id.isNotBlank())
                    viewModel.selectedStatus = selectedType.id
                else
                    viewModel.selectedStatus = null

                // The spinner is turned on before reloading so that the scroll listener, which
                // skips work while refreshing, does not start a parallel page fetch.
                swipe_refresh?.isRefreshing = true
                reloadFromStart()
                refreshTagSelection()
            }
        }
    }

    private fun refreshTagSelection() {
        viewModel.statusTags?.forEach {
            // Exactly one tag ends up selected: the blank-id tag when there is no filter,
            // otherwise the tag whose id equals selectedStatus.
            it.selected =
                (viewModel.selectedStatus == null && it.id.isBlank()) || it.id == viewModel.selectedStatus.toString()
        }
        tagView.adapter?.notifyDataSetChanged()
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = fastAdapter
        addPagingScrollListener()
        // Only order rows open the detail screen, passing the order id. The returned flag is false
        // for the placeholder item, so its clicks are reported as unhandled.
        fastAdapter.onClickListener = { _, _, item, _ ->
            val result = item is OrderCartAdapter
            if (result) {
                (item as OrderCartAdapter).apply {
                    push(OrderInfoFragment.newInstance(data.id))
                }
            }
            result
        }
    }

    private fun addPagingScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Only downward scrolls can trigger paging.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (dy > 0) {
                    val firstVisible = layoutManager!!.findFirstVisibleItemPosition()
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    if (swipe_refresh != null && !swipe_refresh.isRefreshing && !viewModel.isLastPage) {
                        // Fires when the last visible position reaches the end, for example first
                        // visible 15 plus 5 visible children against 20 items gives 20 >= 20.
                        if (firstVisible + visibleItemCount >= totalItemCount) {
                            if (!viewModel.isLastPage) {
                                // The refreshing flag is set before the page is bumped so that
                                // further scroll events during the fetch are ignored by the check
                                // above.
                                swipe_refresh.isRefreshing = true
                                viewModel.page++
                                viewModel.loadOrders()
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Resets paging so the next result is treated as page 1 and replaces the list.
     */
    private fun reloadFromStart() {
        viewModel.isLastPage = false
        viewModel.page = 1
        viewModel.loadOrders()
    }

}
