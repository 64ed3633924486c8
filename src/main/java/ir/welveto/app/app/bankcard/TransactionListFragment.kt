/*
 * Shows the wallet balance and a paged, filterable transaction list backed by
 * WalletFilterViewModel and the transactionLiveData of its walletRepository. Tapping a filter tag
 * opens a picker dialog, and a pick or a cleared tag updates that tag, records it in the view
 * model and reloads from page 1 through onRefresh. The scroll listener raises viewModel.page and
 * calls applyFilters for the next page, and the observer appends each result, clearing the list
 * first on page 1. page and endReached are shared by the listener, the observer and onRefresh, and
 * the list, tags and observer are only set up in resetShowcase.
 */
package ir.welveto.app.app.bankcard

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MTagItem as TagItem
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.recycler.EmptyItem
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JPicker
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.response.JResUserTransaction
import ir.welveto.app.models.user.JTransaction
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_transaction_list.*

class TransactionListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    PickerDialog.OnPickerItemSelectListener {

    // Scoped to this fragment, so page, filters and isFilterActive outlive a rebuilt view, for
    // example after returning from CashOutFragment.
    val viewModel: WalletFilterViewModel by lazy {
        ViewModelProviders.of(this).get(WalletFilterViewModel::class.java)
    }

    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    // The RecyclerView shows adapter, while rows are added to and cleared from itemAdapter.
    private val adapter = FastAdapter.with(itemAdapter)

    private fun showEmptyView() {
        // Called only after page 1 has cleared the list, so the empty row is the only item.
        itemAdapter.add(EmptyItem(iconRes = R.string.icon_smiley_sad, messageRes = R.string.err_no_item))
    }

    private fun appendTransactions(transactionList: ArrayList<JTransaction>) {
        // Page 1 is a fresh load, so old rows are removed; on page 2, twenty new rows are added
        // after the twenty already shown.
        if (viewModel.page == 1) itemAdapter.clear()
        for (item in transactionList) {
            itemAdapter.add(TransactionItem(item))
        }
    }

    private fun setupTagView() {
        tagView_filter.updateTags(
            viewModel.buildTags(),
            false,
            true,
            TagViewColorData().init(TagViewColorData.DisplayType.FILTER)
        ) { index ->

            val item = tagView_filter.items[index]

            // Tapping a selected tag clears its filter and reloads. Tapping an unselected one
            // opens the dialog for its id, and any other id does nothing.
            if (item.selected) {
                updateTag(item.id, null)
                viewModel.onTagPicked(item.id, null)

                this.onRefresh()
            } else {
                when (item.id) {
                    "tag_id_date" -> {
                        showDateFilterDialog()
                    }
                    "tag_id_shop" -> {
                        showShopFilterDialog()
                    }
                    "tag_id_service" -> {
                        showServiceFilterDialog()
                    }
                }
            }

        }
    }

    private fun updateTag(id: String, jPicker: JPicker?) {
        // Items are changed in place and matched by id, which is why the whole adapter is notified
        // afterwards.
        tagView_filter.items.forEach {
            if (id == it.id) {
                if (jPicker != null) {
                    it.data = jPicker
                    it.selected = true
                    it.icon = getLocalizedString(R.string.icon_close_circle_outline)
                    it.name = jPicker.title
                } else {
                    it.data = null
                    it.selected = false
                    it.icon = getLocalizedString(R.string.icon_add)
                    it.name = viewModel.getTagTitle(id)
                }
            }
        }
        tagView_filter.adapter?.notifyDataSetChanged()
    }

    private fun setupButtons() {

        tv_balance.text = viewModel.getFormattedBalance()

        // A balance of zero or less disables the button and greys it out.
        if (viewModel.getBalance() > 0) {
            btn_cashOut.apply {
                this.isEnabled = true
                backgroundTintList =
                    ColorStateList.valueOf(getColor(this@TransactionListFragment, R.color.background_orange))
            }
        } else {
            btn_cashOut.apply {
                this.isEnabled = false
                backgroundTintList = ColorStateList.valueOf(
                    getColor(
                        this@TransactionListFragment,
                        R.color.background_grayDark_grayLight
                    )
                )
            }
        }

        btn_cashOut.setOnClickListener {
            // initViews reads this flag when the view is rebuilt, resets it, and reloads from page
            // 1.
            viewModel.isFilterActive = true
            push(CashOutFragment())
        }
        btn_card_list.setOnClickListener {
            push(BankCardsFragment())
        }

    }

    private fun observeTransactions() {
        viewModel.walletRepository.transactionLiveData.observe(this, object : Observer<ApiResult<JResUserTransaction>> {
            override fun onChanged(it: ApiResult<JResUserTransaction>) {
                when (it) {
                    is ApiResult.Loading -> {
                    }
                    is ApiResult.Success<JResUserTransaction> -> {
                        // The filter option lists come only from the first page's response; later
                        // pages leave them as they are.
                        if (viewModel.page == 1) {
                            viewModel.dateFilters = it.response.result?.dateList
                            viewModel.shopFilters = it.response.result?.paidShops
                            viewModel.serviceFilters = it.response.result?.serviceTypes
                        }

                        // The !! throws if the result or its userTransactions is null.
                        val transactionList = it.response.result?.userTransactions!!
                        appendTransactions(transactionList)

                        // An empty later page sets endReached, which stops the scroll listener from
                        // asking for more pages until onRefresh clears it. An empty first page
                        // shows the empty view instead.
                        if (transactionList.isEmpty()) {
                            if (viewModel.page > 1) {
                                viewModel.endReached = true
                            } else showEmptyView()
                        }

                        transparent_progress_layout_container.gone()
                        swipe_refresh.setRefreshing(false)
                    }
                    is ApiResult.Error -> {
                        // Undoes the page step made by the scroll listener, so the next scroll
                        // asks for the same page again; page 1 is never lowered.
                        if (viewModel.page > 1) viewModel.page--
                        transparent_progress_layout_container.gone()
                        swipe_refresh.setRefreshing(false)
                    }
                }
            }
        })
    }

    private fun showDateFilterDialog() {
        // With no options there is no dialog, and the tag stays unselected.
        if (viewModel.dateFilters.isNullOrEmpty()) return
        val pickerItems =
            ArrayList(viewModel.dateFilters!!.map {
                // The numeric type becomes the picker id as a string, whereas shops use their own
                // id.
                JPicker(it.type.toString(), it.name)
            })

        activity?.supportFragmentManager?.let {
            val dialog =
                PickerDialog.newInstance(
                    getLocalizedString(R.string.transaction_list_msg_date_filter),
                    pickerItems, tag = "tag_id_date")
            dialog.listener = this
            dialog.show(it.beginTransaction(), "")
        }
    }

    private fun showServiceFilterDialog() {
        if (viewModel.serviceFilters.isNullOrEmpty()) return
        val pickerItems =
            ArrayList(viewModel.serviceFilters!!.map {
                JPicker(it.type.toString(), it.name)
            })

        activity?.supportFragmentManager?.let {
            val dialog =
                PickerDialog.newInstance(
                    getLocalizedString(R.string.transaction_list_msg_service_filter),
                    pickerItems, tag = "tag_id_service")
            dialog.listener = this
            dialog.show(it.beginTransaction(), "")
        }

    }

    private fun showShopFilterDialog() {
        if (viewModel.shopFilters.isNullOrEmpty()) return
        val pickerItems =
            ArrayList(viewModel.shopFilters!!.map {
                JPicker(it.id, it.name)
            })

        activity?.supportFragmentManager?.let {
            val dialog =
                PickerDialog.newInstance(
                    getLocalizedString(R.string.transaction_list_msg_shop_filter),
                    pickerItems, tag = "tag_id_shop")
            dialog.listener = this
            dialog.show(it.beginTransaction(), "")
        }

    }

    // loads the next page once the list is scrolled to its end
    private fun setupScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // The cast allows null, but the !! below throws if no layout manager is set.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

                if (dy > 0) //check for scroll down
                {
                    val totalItemCount = layoutManager!!.itemCount
                    val visibleItemCount = (layoutManager.childCount)
                    if (swipe_refresh != null) {


                        // Loads once the last item is in view: with 10 visible children, the first
                        // visible at position 40 and 50 items in total, 10 + 40 >= 50 triggers it.
                        // isRefreshing blocks a second request until the observer turns it off.
                        if (!swipe_refresh.isRefreshing && (visibleItemCount + layoutManager.findFirstVisibleItemPosition() >= totalItemCount)) {

                            if (!viewModel.endReached) {
                                // The refresh spinner doubles as the in-flight marker checked
                                // above.
                                swipe_refresh.setRefreshing(true)
                                viewModel.page++
                                viewModel.applyFilters()
                            }
                        }
                    }
                }
            }
        })
    }

    private fun setupRecyclerView() {
        recyclerView.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@TransactionListFragment.adapter
        }

        setupScrollListener()
    }


    override fun onPause() {
        super.onPause()

    }

    // Resetting endReached lifts the end-of-list stop set after an empty page.
    override fun onRefresh() {
        // Also the swipe-to-refresh callback, so a pull resets paging the same way a filter change
        // does.
        viewModel.endReached = false
        viewModel.page = 1
        viewModel.applyFilters()
    }

    override fun onItemSelected(jPicker: JPicker, pickerId: String?) {
        pickerId?.let {
            // A null or blank picker id is ignored, and the tag and filter stay unchanged.
            if (it.isNotBlank()) {
                updateTag(it, jPicker)
                viewModel.onTagPicked(it, jPicker)

                this.onRefresh()
            }
        }
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        event.type
    }


    override fun resetShowcase() {
        super.resetShowcase()
        // The adapter and scroll listener are attached before the observer, so the first result
        // has a list to fill.
        setupRecyclerView()

        setupTagView()

        observeTransactions()

        // The overlay is hidden by the observer on both success and error.
        transparent_progress_layout_container.makeVisible()
        viewModel.applyFilters()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {

        swipe_refresh.setOnRefreshListener(this)

        setupButtons()

        // The flag is consumed once, so later view rebuilds do not reload again.
        if (viewModel.isFilterActive) {
            viewModel.isFilterActive = false
            swipe_refresh.setRefreshing(true)
            onRefresh()
        }
    }

    override fun getScreenNameRes(): Int = R.string.screen_transaction_list

    override fun getTitleRes(): Int = R.string.transaction_list_msg_balance

    override fun getLayoutId(): Int = R.layout.fragment_transaction_list

}
