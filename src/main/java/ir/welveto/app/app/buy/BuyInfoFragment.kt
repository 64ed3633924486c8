/*
 * Shows the purchase screen for one post: it loads the post, lays out its filter option groups,
 * shows price and stock, and adds the chosen configuration to the cart kept in CartSharedPref.
 * resetShowcase drives setup: it seeds BuyViewModel from the arguments, wires the buttons and
 * observers, then asks the view model to refresh the post. The post response binds the header and
 * filters. Tapping an option stores the choice and asks the view model to pick inventory, and the
 * price observer on viewModel.loaded updates price, stock cap and button state. Post, prices,
 * inventory and quantity all live in BuyViewModel, and the loaded post is also published to an
 * activity-scoped CheckoutViewModel.
 */
package ir.welveto.app.app.buy

import android.content.res.ColorStateList
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyQuantityView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.EmptyViewModel
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.cart.CartItem
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JBuyFilter
import ir.welveto.app.models.JInventoryFilter
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.local.cart.CartSharedPref
import ir.welveto.app.models.response.JResPost
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getColorCompat
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setVerifiedIcon
import ir.welveto.app.util.toMediaUrl
import kotlinx.android.synthetic.main.fragment_buy_info.*
import kotlinx.android.synthetic.main.item_buy_filter.view.*

class BuyInfoFragment : BaseFragment() {

    override fun getScreenNameRes(): Int = R.string.screen_buy_info

    override fun getTitleRes(): Int = R.string.title_buy_info

    override fun getLayoutId(): Int = R.layout.fragment_buy_info

    override fun initViews(view: View, state: Bundle?) {
    }

    // Fragment-scoped and lazy, so it is created on first use and keeps post, filters, price,
    // inventory and quantity for this screen.
    private val viewModel: BuyViewModel by lazy {
        ViewModelProviders.of(this)[BuyViewModel::class.java]
    }
    // Activity-scoped under the key "BuyViewModel", so other fragments of the same activity can
    // read the post set in observePost; activity!! throws if this is first read while detached.
    private val sharedViewModel: CheckoutViewModel by lazy {
        ViewModelProviders.of(activity!!).get("BuyViewModel", CheckoutViewModel::class.java)
    }

    companion object {
        /**
         * The post travels as a Parcelable under "bundle_key_post", the same key readArguments
         * reads back.
         */
        fun newInstance(post: JPost): BuyInfoFragment {
            val f = BuyInfoFragment()
            val b = Bundle()
            b.putParcelable("bundle_key_post", post)
            f.arguments = b
            return f
        }
    }

    // Seeds the view model before the refresh finishes; postId falls back to an empty string when
    // there are no arguments or no post.
    private fun readArguments() {
        viewModel.post = arguments?.getParcelable("bundle_key_post")
        viewModel.postId = viewModel.post?.id ?: ""
    }


    // updateTotalPrice reads quantity_view.count itself, so calling it before viewModel.quantity
    // is assigned still gives the new total.
    private val quantityListener = object : MyQuantityView.OnCountChangedListener {
        override fun onChanged(count: Int) {
            updateTotalPrice()
            viewModel.quantity = count
        }
    }

    // Builds the heading that renderFilterGroups puts above each option row: 13sp text with a 5dp
    // top margin.
    private fun createGroupTitle(title: String): TextView {
        val tv = MyTextView(context!!)
        tv.text = title
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        tv.setTextColor(context!!.getColorCompat(R.color.text_black_white))
        val params = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        params.topMargin = 5.dpToPx()
        tv.layoutParams = params
        return tv
    }

    // The value string stored as the tag is how selectFilterOption finds this option later. A
    // click stores the value on the parent filter, repaints the group's radio marks, then
    // recomputes inventory. Only the option already selected is marked here; the others keep the
    // layout's default mark.
    private fun createFilterView(parentFilter: JBuyFilter, child: JInventoryFilter.Filter): View {
        val v: View = LayoutInflater.from(context).inflate(R.layout.item_buy_filter, null, false)
        val tv = v.tv_filter_name
        tv.text = child.name
        v.tag = child.value.toString()
        v.setOnClickListener {
            parentFilter.selectedFilterValue = child.value
            selectFilterOption(parentFilter.id!!, child.value.toString())
            viewModel.selectInventoryForFilters()
        }
        if (child.value == parentFilter.selectedFilterValue) {
            v.tv_ic_filter_selection
                .text = getLocalizedString(R.string.icon_radio_button_full)
            v.tv_ic_filter_selection
                .setTextColor(getColor(R.color.text_orange))
        }
        return v
    }

    // Clears and rebuilds the whole filter area so rebinding never duplicates groups. For example,
    // filters Color with 3 options and Size with 2 give four children: title, scroll view holding
    // 3 options, title, scroll view holding 2 options.
    private fun renderFilterGroups() {
        cvg_buy_filter.removeAllViews()
        for (entry in viewModel.availableFilters) {
            val viewLayout = createRowLayout()
            for (child in entry.value.filters) {
                viewLayout.addView(createFilterView(entry.value, child))
            }
            val scrollView = createScrollView()
            // The filter id as tag lets selectFilterOption locate this group's scroll view.
            scrollView.tag = entry.value.id
            scrollView.addView(viewLayout)
            cvg_buy_filter
                .addView(createGroupTitle(entry.value.name))
            cvg_buy_filter.addView(scrollView)
        }
    }

    private fun createRowLayout(): LinearLayout {
        val llLayout = LinearLayout(context)
        val param = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        llLayout.orientation = LinearLayout.HORIZONTAL
        llLayout.layoutParams = param
        return llLayout
    }

    // Full width with wrap height, so a row wider than the screen scrolls sideways inside it.
    private fun createScrollView(): HorizontalScrollView {
        val sv = HorizontalScrollView(context)
        val svParam = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        sv.layoutParams = svParam
        return sv
    }

    private fun setupClickListeners() {
        // Adds the item only when canAddToCart passes, then closes this screen and switches the
        // main activity to its cart tab.
        btn_add_shopping_cart.setOnClickListener {
            if (canAddToCart()) {
                CartSharedPref.add(
                    CartItem(
                        viewModel.post!!,
                        viewModel.quantity,
                        viewModel.selectedInventory,
                        viewModel.selectedFilterName,
                        viewModel.post?.business,
                        viewModel.availableFilters
                    )
                )
                showToastRes(R.string.shopping_cart_msg_success)
                pop()
                (activity as MainActivity).selectBottomTab(MainActivity.TAB_CART)
            }

        }
        quantity_view.onCountChanged = quantityListener
        // Builds the same cart item as the add button, but navigates to the business detail
        // whether or not the item was added.
        btn_go_to_this_business.setOnClickListener {
            if (canAddToCart()) {
                CartSharedPref.add(
                    CartItem(
                        viewModel.post!!,
                        viewModel.quantity,
                        viewModel.selectedInventory,
                        viewModel.selectedFilterName,
                        viewModel.post?.business,
                        viewModel.availableFilters
                    )
                )
                showToastRes(R.string.shopping_cart_msg_success)
            }
            push(BusinessDetailFragment.newInstance(viewModel.post?.business?.id ?: ""))
        }
    }

    // Every response hides the progress layout. Only a non-null result replaces the post, shares
    // it with the activity-scoped view model and rebinds the views.
    private fun observePost() {
        viewModel.postRepository.postResponseLive.observe(this, Observer<JResponse<JResPost>> {
            progress_layout_container.gone()
            val result = it?.result
            if (result != null) {
                val post = result.post
                viewModel.post = post
                sharedViewModel.setPost(post)
                bindPostViews()
            }
        })
    }

    // There are three display cases: unavailable; price equal to the original, shown as one line;
    // or a changed price with the original struck through. For example, selectedPrice 80 and
    // originalPrice 100 show 80 as the price and 100 struck through.
    private fun observePrice() {
        viewModel.loaded.observe(this, Observer<Boolean> {
            // A null value is skipped, so the views keep whatever the previous emission drew.
            if (it == null) return@Observer
            // The item counts as buyable when selectedPrice is above -1 and selectedInventory is nonzero; a
            // negative inventory is treated below as unlimited stock.
            if (viewModel.selectedPrice > -1 && viewModel.selectedInventory != 0) {
                if (viewModel.selectedPrice == viewModel.originalPrice) {
                    tv_title_price.gone()
                    tv_item_discount_price.gone()
                    tv_item_price.text =
                        getLocalizedString(R.string.buy_info_msg_product_price).fillPlaceholders(
                            viewModel.selectedPrice.toString().addCurrency(context!!)
                        )
                } else {
                    tv_title_price.makeVisible()
                    tv_item_discount_price.makeVisible()
                    tv_item_discount_price.paintFlags =
                        tv_item_discount_price.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    tv_title_price.text = getLocalizedString(R.string.msg_price)
                    tv_item_price.text = viewModel.selectedPrice.toString().addCurrency(requireContext())
                    tv_item_discount_price.text =
                        viewModel.originalPrice.toString().addCurrency(requireContext())
                }

                // Caps the quantity at the stock, for example at most 5 when inventory is 5; a
                // negative inventory lifts the cap to Int.MAX_VALUE.
                if (viewModel.selectedInventory < 0)
                    quantity_view.setMaxCount(Int.MAX_VALUE)
                else quantity_view.setMaxCount(viewModel.selectedInventory)

                // Recomputed because a new filter selection may have changed selectedPrice while
                // the count stayed the same.
                updateTotalPrice()
                btn_add_shopping_cart.isEnabled = true
                btn_add_shopping_cart.backgroundTintList =
                    ColorStateList.valueOf(getColor(R.color.background_orange))
            } else {
                tv_item_price.text =
                    getLocalizedString(R.string.buy_info_msg_unavailable)
                tv_title_price.gone()
                tv_item_discount_price.gone()
                quantity_view.setMaxCount(-1)
                // The add button is disabled and grayed here, but btn_go_to_this_business stays
                // clickable and still navigates after its own canAddToCart check.
                btn_add_shopping_cart.isEnabled = false
                btn_add_shopping_cart.backgroundTintList =
                    ColorStateList.valueOf(getColor(R.color.background_gray))
            }
        })
    }

    // Returns quietly without a post. The first media entry's image is loaded, so media must be
    // non-null and non-empty, and business must be non-null. initFilters runs before rendering so
    // availableFilters matches this post, and groups are drawn only when at least one filter
    // exists.
    private fun bindPostViews() {
        val post = viewModel.post ?: return
        ImageLoader.buildRequest(
            context!!,
            post.media!![0].hash?.toMediaUrl()
        ).into(img_post)
        tv_post_title.text = post.title
        tv_business_name.text = post.business!!.name
        if (post.business?.isVerified == true)
            tv_ic_business.setVerifiedIcon(context!!)
        viewModel.initFilters()
        if (viewModel.availableFilters.size > 0)
            renderFilterGroups()
        quantity_view.setUnit(post.unit ?: "")
    }

    // Finds the group's scroll view by filter id and takes its single row. It marks the option
    // whose tag equals value as full and orange, and every other option as empty and gray. It
    // returns without change when the group or row is missing.
    private fun selectFilterOption(parentFilterId: String, value: String) {
        val scrollView = cvg_buy_filter.findViewWithTag<HorizontalScrollView>(parentFilterId)
        val viewLayout = scrollView?.getChildAt(0) as? LinearLayout ?: return
        for (rootView in viewLayout.children) {
            // Only children whose root is a ConstraintLayout are treated as options, matching the
            // views inflated from item_buy_filter.
            if (rootView is ConstraintLayout) {
                if (rootView.tag == value) {
                    rootView.tv_ic_filter_selection
                        .text = getLocalizedString(R.string.icon_radio_button_full)
                    rootView.tv_ic_filter_selection
                        .setTextColor(getColor(R.color.text_orange))
                } else {
                    rootView.tv_ic_filter_selection
                        .text = getLocalizedString(R.string.icon_radio_button_empty)
                    rootView.tv_ic_filter_selection
                        .setTextColor(getColor(R.color.text_grayDark_grayLight))
                }
            }
        }
    }

    // The total is selectedPrice times the current count, for example 80 × 3 = 240 with currency
    // added; a negative price shows 0 instead.
    private fun updateTotalPrice() {
        if (viewModel.selectedPrice > -1) {
            tv_total_price.text =
                (viewModel.selectedPrice * quantity_view.count).toString().addCurrency(context!!)
        } else {
            tv_total_price.text = "0".addCurrency(context!!)
        }
    }

    private fun canAddToCart(): Boolean {
        // Only a positive price, nonzero inventory (negative meaning unlimited) and positive quantity
        // pass, so a zero price blocks adding even when the price is displayed.
        return viewModel.selectedPrice > 0 && viewModel.selectedInventory != 0 && viewModel.quantity > 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Replaces the activity-scoped view model stored under this key, dropping its state
        ViewModelProviders.of(activity!!).get("BuyViewModel", EmptyViewModel::class.java)
    }

    // The order matters. Arguments are read first so the view model holds a post, and observers
    // are registered before refreshPost so its response is observed. The progress layout stays
    // visible until that response arrives.
    override fun resetShowcase() {
        super.resetShowcase()
        readArguments()
        setupClickListeners()
        observePost()
        observePrice()
        progress_layout_container.makeVisible()
        viewModel.refreshPost()
    }
}
