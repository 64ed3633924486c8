/*
 * Shows the shopping cart stored in CartSharedPref as a FastAdapter list and submits it as a
 * purchase through BuyViewModel. resetShowcase rebuilds the rows from CartSharedPref.all, wires
 * the minus and plus icons to change counts by row position, and observes the cart's LiveData pair
 * to update the total, the empty view and the submit button. The submit button calls submitBuy.
 * The submit result is observed separately from onActivityCreated: it toggles a progress overlay
 * and opens BuyReceiverFragment with the returned basket id.
 */
package ir.welveto.app.app.cart

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.buy.BuyReceiverFragment
import ir.welveto.app.app.buy.BuyViewModel
import ir.welveto.app.helpers.recycler.ViewClickHandler
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.local.cart.CartSharedPref
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_shopping_cart.*

class CartFragment : BaseFragment() {
    override fun getScreenNameRes(): Int {
        return R.string.screen_shopping_cart
    }
    override fun getNavigationMode(): Int {
        return View.VISIBLE
    }
    override fun getTitleRes(): Int {
        return R.string.title_shopping_cart
    }
    override fun getLayoutId(): Int {
        return R.layout.fragment_shopping_cart
    }
    override fun initViews(view: View, savedInstanceState: Bundle?) {
    }
    override fun isBackEnabled(): Boolean {
        return false
    }
    companion object {
        fun newInstance(): CartFragment {
            return CartFragment()
        }
    }
    val viewModel: BuyViewModel by lazy {
        ViewModelProviders.of(this).get(BuyViewModel::class.java)
    }
    private val itemList = com.mikepenz.fastadapter.adapters.ItemAdapter<CartItemAdapter>()
    private val adapter = com.mikepenz.fastadapter.FastAdapter.with(itemList)
    private fun observeSubmitResult() {
        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed and
        // is registered again for each new view.
        viewModel.buyRepository.basketSubmitLive.observe(viewLifecycleOwner, Observer {
            when (it) {
                is ApiResult.Loading -> {
                    transparent_progress_layout_container.makeVisible()
                }
                is ApiResult.Success -> {
                    // When the response has no basket or no id, nothing is pushed, but the value
                    // is still cleared and the overlay is hidden.
                    val basketId = it.response.result?.basket?.id
                    basketId?.let { id ->
                        push(BuyReceiverFragment.create(id, viewModel.selectedPrice, viewModel.quantity))
                    }
                    // consumed: the cart, shown again on the way back, must not open the receiver again
                    viewModel.buyRepository.basketSubmitLive.value = null
                    transparent_progress_layout_container.gone()
                }
                is ApiResult.Error -> {
                    transparent_progress_layout_container.gone()
                }
            }
        })
    }
    override fun resetShowcase() {
        super.resetShowcase()
        // These values set a disabled, zero state until the cart observer below delivers its first
        // value.
        tv_total_price.text = "0"
        btn_submit.isEnabled = false
        btn_submit.backgroundTintList = android.content.res.ColorStateList.valueOf(getColor(
            R.color.background_gray)
        )
        itemList.clear()
        // Rows are added in CartSharedPref order, so an adapter position also indexes the stored
        // cart in the click hooks.
        CartSharedPref.all.forEach {
            itemList.add(CartItemAdapter(it))
        }
        rv_shopping_cart.adapter = adapter
        btn_submit.setOnClickListener {
            viewModel.submitBuy()
        }
        adapter.addEventHook(ViewClickHandler(viewId = R.id.iv_mines_cart) { pos, it ->
            if (it.data.selectedCount == 1) {
                val removed = CartSharedPref.minusCount(pos)
                if (removed) {
                    itemList.remove(pos)
                    adapter.notifyItemRemoved(pos)
                    // Rows after the removed one shift down by one position. Rebinding them keeps
                    // their click positions in step with CartSharedPref.
                    adapter.notifyItemRangeChanged(pos, adapter.itemCount - pos)
                }
                adapter.notifyAdapterDataSetChanged()
            } else {
                // Above 1, only the stored count drops, and the list is refreshed through the cart
                // observer.
                CartSharedPref.minusCount(pos)
            }
        })
        adapter.addEventHook(ViewClickHandler(viewId = R.id.iv_add_cart) { pos, it ->
            if (it.data.selectedCount == it.data.selectedInventory) {
                // count already reached the available inventory
            } else {
                CartSharedPref.addCount(pos)
            }
        })

        CartSharedPref.observerShoppingCart.observe(viewLifecycleOwner, Observer {
            // The second value of the pair is shown as the total with the currency added. When the
            // first value is zero or less, the empty view is shown and submit is hidden and
            // disabled.
            tv_total_price.text = it.second.toString().addCurrency(requireContext())
            if (it.first <= 0) {
                btn_submit.isEnabled = false
                btn_submit.backgroundTintList = android.content.res.ColorStateList.valueOf(getColor(
                    R.color.background_gray)
                )
                linear_shopping_empty.makeVisible()
                relative_price.gone()
                btn_submit.gone()
            } else {
                btn_submit.isEnabled = true
                btn_submit.backgroundTintList = android.content.res.ColorStateList.valueOf(getColor(
                    R.color.background_orange)
                )
                linear_shopping_empty.gone()
                relative_price.makeVisible()
                btn_submit.makeVisible()
            }
            adapter.notifyAdapterDataSetChanged()
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeSubmitResult()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
