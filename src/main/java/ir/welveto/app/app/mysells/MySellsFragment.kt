/*
 * Shows a paged list of the user's sells, filtered by status tags, plus the user's balance and
 * blocked balance. Paging state lives in the view model: selectedPosition is the page number from
 * 1, endReached stops paging, and selectedStatus is the filter. Page 1 is requested by
 * refreshData, from initViews, a tag tap or pull-to-refresh, and later pages by the scroll
 * listener. Results arrive through the sells LiveData observer, which replaces or appends rows.
 * The swipe-refresh spinner doubles as the in-flight flag that keeps the scroll listener from
 * sending overlapping requests.
 */
package ir.welveto.app.app.mysells

import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MTagItem as TagItem
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.cashout.CashOutFragment
import ir.welveto.app.helpers.recycler.EmptyItem
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.user.JSell
import ir.welveto.app.util.formatPrice
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_my_sells.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class MySellsFragment : BaseFragment() {

    /**
     * Shared by the tag, scroll and observer callbacks, which all read and change its paging
     * fields.
     */
    private val viewModel: OrderFilterViewModel by viewModel()

    override fun getScreenNameRes(): Int {
        return R.string.screen_my_sells
    }

    /**
     * Holds SellListItem rows or a single EmptyItem placeholder; fastAdapter wraps it and is set
     * on recyclerView.
     */
    private val itemAdapter = ItemAdapter<IItem<*>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    /**
     * Starts the first page load and the balance load; their results reach the screen only through
     * the observers registered in resetShowcase.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        refreshData()
        viewModel.loadIpgBalance()
    }

    override fun getTitleRes(): Int {
        return R.string.title_my_sell
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_sells
    }

    private fun showSells(sells : ArrayList<JSell>){
        // on the first page the list is rebuilt, so keep the scroll position across the reload
        var state: Parcelable? = null
        // On later pages nothing is cleared, so the new rows are appended after the loaded ones.
        if(viewModel.selectedPosition == 1){
            state = recyclerView.layoutManager?.onSaveInstanceState()
            itemAdapter.clear()
        }
        sells.forEach {
            // Each row is built with the status filter in force when its page arrived.
            itemAdapter.add(SellListItem(it,viewModel.selectedStatus) )
        }
        if(state!=null){
            recyclerView.layoutManager?.onRestoreInstanceState(state)
        }
    }

    private fun setupTagView(tags: ArrayList<TagItem>) {

        val colors = TagViewColorData().apply {
            init(TagViewColorData.DisplayType.DEFAULT)
        }
        tagViewContainer.makeVisible()
        tagView.updateTags(
            items = tags,
            selectable = false,
            singleChoice = true,
            tagViewColor = colors
        ) { index ->
            viewModel.tags?.let { lst ->
                viewModel.selectedStatus = lst[index].id
                // The spinner is set before reloading so the scroll listener treats a request as
                // in flight and does not ask for another page.
                swipe_refresh?.isRefreshing = true
                refreshData()
                refreshTagViews()
            }
        }
    }

    /**
     * Clears all rows first, so the list ends up holding only the placeholder item.
     */
    private fun showNoItems() {
        itemAdapter.clear()
        EmptyItem(
            iconRes = R.string.icon_page_view,
            messageRes = R.string.my_sell_msg_no_item
        ).let {
            itemAdapter.add(
                it
            )
        }
    }

    private fun refreshData() {
        // Re-arms paging, because the scroll listener only requests pages while endReached is
        // false.
        viewModel.endReached = false
        viewModel.selectedPosition = 1
        viewModel.applyFilter()
    }

    private fun readTypeArgument(){
        arguments?.let {
            // With no argument, or a null value under the key, selectedStatus keeps its current
            // value.
            it.getString("BUNDLE_KEY_TYPE")?.let { type ->
                viewModel.selectedStatus = type
            }
        }
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager =
            LinearLayoutManager(activity)
        recyclerView.adapter = fastAdapter
        addScrollLoading()
        // Returns true only for SellListItem, which opens SellInfoFragment for that sell's id;
        // other items, such as the placeholder, return false.
        fastAdapter.onClickListener = { v, adapter, item, position ->
            val isAction = item is SellListItem
            if (isAction) {
                val data = (item as SellListItem).data
                push(SellInfoFragment.newInstance(data.id))
            }
            isAction
        }
    }

    private fun setupTags() {
        tv_balance.setOnClickListener {
            push(CashOutFragment.newInstance())
        }
        // When tags are null, the tag view is never set up and its container is not made visible.
        viewModel.tags?.let { setupTagView(it) }
    }

    private fun observeSells() {
        // Loading shows the small spinner when rows are already shown and the full-screen overlay
        // when the list is empty.
        viewModel.userRepository.sellsLiveData?.observe(this, { result ->
            if (result is ApiResult.Loading) {

                if (itemAdapter.adapterItemCount > 0) {
                    swipe_refresh?.isRefreshing = true
                } else {
                    transparent_progress_layout_container
                        .makeVisible()
                }
            } else if (result is ApiResult.Success) {
                val list = result.response.result?.toCollection(ArrayList())
                if (!list.isNullOrEmpty()) {
                    showSells(list)
                } else {
                    // A null or empty page means no more data. Setting endReached stops further
                    // scroll loads. Past page 1, the rows already shown are kept.
                    viewModel.endReached = true
                    if (viewModel.selectedPosition == 1) {
                        showNoItems()
                    }
                }
                transparent_progress_layout_container.gone()
                swipe_refresh?.isRefreshing = false
            } else if (result is ApiResult.Error) {
                // An error on page 1 replaces the list with the empty placeholder. On later pages,
                // loaded rows stay and the page number steps back, so the next scroll retries it.
                if (viewModel.selectedPosition == 1) {
                    showNoItems()
                } else {
                    // For example, if loading page 3 fails, selectedPosition drops to 2, and the
                    // next scroll to the end requests page 3 again.
                    viewModel.selectedPosition = viewModel.selectedPosition - 1
                }
                transparent_progress_layout_container.gone()
                swipe_refresh?.isRefreshing = false
            }
        })
    }

    private fun observeBalance(){
        // On success, null balance fields are shown as 0. On error, only the loading indicators
        // are hidden.
        viewModel.buyRepository.balanceLive.observe(this, { result ->
            if (result is ApiResult.Success) {
                cvg_balance.makeVisible()
                result.response.result?.let {
                    showBalanceText(it.balance ?: 0,it.blockedBalance ?: 0)
                }
                transparent_progress_layout_container.gone()
                swipe_refresh?.isRefreshing = false
            } else if (result is ApiResult.Error) {
                transparent_progress_layout_container.gone()
                swipe_refresh?.isRefreshing = false
            }
        })
    }

    private fun showBalanceText(balance : Long, blockedBalance : Long){
        // Each label ends with a space and a line break, and msg adds another space. The colour
        // span starts right after the label, so only the amount and currency turn white. For
        // example, a 7-letter label gives a 9-character prefix, and the span runs from index 9 to
        // the end.
        val strBalanceLeft = getLocalizedString(R.string.my_sell_balance) + " \n"
        val strBalanceBlockedLeft = getLocalizedString(R.string.my_sell_blocked_balance) + " \n"




        var msgBalanceRight = "${formatPrice(balance)}\n${context?.let { getDynamicString(it, R.string.msg_currency) }}"

        var msg = "$strBalanceLeft $msgBalanceRight"
        var spannableString = SpannableString(msg)
        var foregroundSpan = ForegroundColorSpan(getColor(context!!, R.color.text_white))
        spannableString.setSpan(
            foregroundSpan, strBalanceLeft.length, spannableString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        tv_balance.setText(spannableString)

         // Repeats the same layout and span for the blocked balance in tv_blocked_balance.
         msgBalanceRight = "${formatPrice(blockedBalance)}\n${context?.let { getDynamicString(it, R.string.msg_currency) }}"

         msg = "$strBalanceBlockedLeft $msgBalanceRight"
         spannableString = SpannableString(msg)
         foregroundSpan = ForegroundColorSpan(getColor(context!!, R.color.text_white))
        spannableString.setSpan(
            foregroundSpan, strBalanceBlockedLeft.length, spannableString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        tv_blocked_balance.setText(spannableString)
    }

    private fun addScrollLoading() {
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val mLayoutManager =
                        recyclerView.layoutManager as LinearLayoutManager?
                    if (dy > 0) {
                        val visibleItemCount = mLayoutManager!!.childCount
                        val totalItemCount = mLayoutManager.itemCount
                        val pastVisibleItem = mLayoutManager.findFirstVisibleItemPosition()
                        // If swipe_refresh is null, this counts as loading, so no page is
                        // requested.
                        val isLoading =
                            swipe_refresh?.isRefreshing
                                ?: true
                        if (!isLoading && !viewModel.endReached) {
                            // reached the end of the list: load the next page
                            if (visibleItemCount + pastVisibleItem >= totalItemCount && !viewModel
                                    .endReached
                            ) {
                                // Turning the spinner on first blocks further scroll events from
                                // requesting the same page before the response arrives.
                                swipe_refresh.isRefreshing =
                                    true
                                viewModel.selectedPosition = viewModel.selectedPosition + 1
                                viewModel.applyFilter()
                            }
                        }
                    }
                }
            }
        )
    }

    private fun refreshTagViews() {
        viewModel.tags?.forEach {
            // With no status filter, the tag whose id is null or empty is selected; otherwise a
            // tag is selected only when its id equals selectedStatus as a string.
            it.selected = if (viewModel.selectedStatus == null && it.id.isNullOrEmpty())
                true
            else it.id == viewModel.selectedStatus.toString()
        }
        tagView.adapter?.notifyDataSetChanged()
    }

    override fun resetShowcase() {
        // Reads the type argument, then wires pull-to-refresh, the list, the tags and both
        // observers.
        super.resetShowcase()
        readTypeArgument()
        swipe_refresh.setOnRefreshListener {
            // Pull-to-refresh reloads from page 1 with the current status filter.
            refreshData()
        }
        setupRecyclerView()
        setupTags()
        observeSells()
        observeBalance()
    }

    companion object {

        fun newInstance(type : String? = null) : MySellsFragment {
            val args = Bundle()
            val fragment = MySellsFragment()
            // A null type is stored as null, which readTypeArgument ignores.
            args.putString("BUNDLE_KEY_TYPE",type)
            fragment.arguments = args
            return fragment
        }
    }
}
