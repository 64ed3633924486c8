/*
 * Shows one sale order, identified by an id passed in the fragment arguments, and lets the seller
 * accept, reject or send it. resetShowcase stores the id in the view model, wires the buttons and
 * subscribes to two repository LiveData streams, and initViews asks the view model to load the
 * sale. When sellInfoLiveData delivers an order, it is cached as selectedSell and showSell
 * rebuilds every section and the action buttons from it. A successful accept on actionLiveData
 * triggers a reload, so the screen redraws from fresh data. Both streams share one progress
 * overlay, shown while loading and hidden on success or error.
 */
package ir.welveto.app.app.mysells

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JPostFilter
import ir.welveto.app.models.payment.JOrderInfoItem
import ir.welveto.app.models.user.JOrder
import ir.welveto.app.models.user.JSell
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setVerifiedIcon
import ir.welveto.app.util.toMediaUrl
import kotlinx.android.synthetic.main.fragment_sell_info.*
import kotlinx.android.synthetic.main.item_delivery_info.view.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SellInfoFragment : BaseFragment() {

    companion object {
        private const val BUNDLE_KEY_ORDER_ID = "bundle_key_order_id"
        /**
         * The id is stored under BUNDLE_KEY_ORDER_ID and read back by loadOrder. Reject and send
         * dereference selectedId with !!, so the fragment should be built through this method.
         */
        fun newInstance(orderId: String): SellInfoFragment {
            return SellInfoFragment().also {
                it.arguments = Bundle().apply {
                    putString(BUNDLE_KEY_ORDER_ID, orderId)
                }
            }
        }
    }

    override fun getScreenNameRes(): Int = R.string.screen_my_sells_info

    override fun getTitleRes(): Int = R.string.title_my_sell_info

    override fun getLayoutId(): Int = R.layout.fragment_sell_info

    /**
     * Resolved through Koin on first access and reused after that.
     */
    private val viewModel: MySellInfoViewModel by lazy { getViewModel(MySellInfoViewModel::class) }

    /**
     * Stores the id before any click can read it. The observers are registered with this fragment
     * as lifecycle owner.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        loadOrder()
        setupClickListeners()
        observeSellInfo()
        observeAcceptState()
    }

    override fun initViews(view: View, bundle: Bundle?) {
        view.hideSoftInput()
        viewModel.loadSellInfo()
    }

    private fun observeAcceptState() {
        // A success reloads the sale and shows a toast. An error only hides the overlay. Any other
        // state is ignored.
        viewModel.userRepo.actionLiveData
            .observe(this, { r ->
                when (r) {
                    is ApiResult.Loading -> {
                        makeVisible(transparent_progress_layout_container)
                    }
                    is ApiResult.Success -> {
                        // Reloading fetches the new status, so showSell swaps the accept and
                        // reject buttons for the ones that status allows.
                        viewModel.loadSellInfo()
                        showToastRes(R.string.my_sell_msg_accept_success)
                        gone(transparent_progress_layout_container)
                    }
                    is ApiResult.Error -> {
                        gone(transparent_progress_layout_container)
                    }
                    else -> {
                    }
                }
            })
    }

    private fun setupClickListeners() {
        btn_accept_order.setOnClickListener {
            // Does nothing until a sale has been cached, or when its status is no longer 0.
            viewModel.selectedSell?.let {
                if (it.status == 0) {
                    viewModel.acceptOrder()
                }
            }
        }
        btn_reject_order.setOnClickListener {
            push(
                RejectOrderFragment.newInstance(
                    viewModel.selectedId!!,
                    viewModel.selectedSell?.idc ?: ""
                )
            )
        }
        btn_send.setOnClickListener {
            push(SendOrderFragment.newInstance(viewModel.selectedId!!))
        }
    }

    /**
     * Cells follow the map's insertion order. Each cell's width is the grid width divided by its
     * column count, so a 900 px grid with 3 columns gives 300 px cells.
     */
    private fun addOrderInfoGrid(map: LinkedHashMap<String, String>) {
        grid_layout.removeAllViews()
        for ((title, subtitle) in map) {
            // Inflated without a parent, so the grid params are set by hand below.
            val view = LayoutInflater.from(context).inflate(R.layout.item_order_info, null, false)
            val param = GridLayout.LayoutParams()
            param.width = grid_layout.width / grid_layout.columnCount
            param.setGravity(Gravity.CENTER)
            view.layoutParams = param
            val tvTitle = view.findViewById<MyTextView>(R.id.tv_title)
            tvTitle.text = title
            val tvSubTitle = view.findViewById<MyTextView>(R.id.tv_sub_title)
            tvSubTitle.text = subtitle
            grid_layout.addView(view)
        }
    }

    private fun showSell(sell: JSell) {
        val orderMap = viewModel.buildSellInfo(sell)
        // The grid is rebuilt only for a non-empty map. A null or empty result leaves any earlier
        // cells in place.
        if (orderMap?.isNotEmpty() == true) {
            addOrderInfoGrid(orderMap)
        }
        // The address is shown only when the status is neither 0 nor 4 and the address is not
        // blank.
        if (sell.status != 0 && sell.status != 4 && !sell.getCompleteAddress().isNullOrBlank()) {
            tv_send_to.text = sell.getCompleteAddress()
            makeVisible(tv_send_to_title)
            makeVisible(tv_send_to)
        }
        if (sell.items.isNullOrEmpty().not())
            // The buyer is passed as the business for every item row.
            sell.items?.let { items ->
                showOrderItems(items, sell.buyer)
            }
        if (sell.description.isNullOrBlank().not()) {
            makeVisible(cvg_description)
            tv_description.text = sell.description
        } else gone(cvg_description)
        if (sell.deliveryInfo.isNullOrEmpty().not()) {
            makeVisible(cvg_delivery_info)
            sell.deliveryInfo?.let { deliveryInfo ->
                showDeliveryInfo(deliveryInfo)
            }
        } else gone(cvg_delivery_info)
        // Prices are hidden for status 4 or when priceInfo is null or empty.
        if (sell.status != 4 && sell.priceInfo.isNullOrEmpty().not()) {
            makeVisible(cvg_price_info_parent)
            showPriceInfo(sell)
        } else gone(cvg_price_info_parent)
        // Hidden first, then shown only if a review exists. A missing reject reason shows as empty
        // text.
        gone(cvg_reject_review)
        sell.review?.let { review ->
            tv_reject_review_value.text = review.reject?.title ?: ""
            tv_reject_description_value.text = review.description
            makeVisible(cvg_reject_review)
        }
        // All three buttons are hidden first, so after a reload only the buttons valid for the new
        // status stay visible.
        gone(btn_accept_order)
        gone(btn_reject_order)
        gone(btn_send)
        // Status 0 can be accepted or rejected, status 1 can be sent
        if (sell.status == 0) {
            makeVisible(btn_accept_order)
            makeVisible(btn_reject_order)
        } else if (sell.status == 1) {
            makeVisible(btn_send)
        }
    }

    private fun loadOrder() {
        // Null when the fragment has no arguments or the key is absent.
        viewModel.selectedId = arguments?.getString(BUNDLE_KEY_ORDER_ID)
    }

    private fun observeSellInfo() {
        viewModel.userRepo.sellInfoLiveData
            .observe(this, { res ->
                when (res) {
                    is ApiResult.Loading -> {
                        makeVisible(transparent_progress_layout_container)
                    }
                    is ApiResult.Success -> {
                        // A success with no order leaves the screen as it was but still hides the
                        // overlay.
                        res.response.result?.order?.let { order ->
                            viewModel.selectedSell = order
                            showSell(order)
                        }
                        gone(transparent_progress_layout_container)
                    }
                    is ApiResult.Error -> {
                        gone(transparent_progress_layout_container)
                    }
                    else -> Unit
                }
            })
    }

    private fun showDeliveryInfo(deliveryInfo: ArrayList<JOrderInfoItem>) {
        cvg_delivery_info.removeAllViews()
        // Only the final entry gets isLast. With 3 entries, index 2 is last, since 2 == 3 - 1.
        deliveryInfo.forEachIndexed { index, item ->
            cvg_delivery_info.addView(createDeliveryInfoView(item, index == deliveryInfo.size - 1))
        }
    }

    private fun showOrderItems(items: ArrayList<JOrder.Item>, business: JBusiness) {
        // Cleared first so a reload does not duplicate rows.
        cvg_order_items.removeAllViews()
        for (item in items) {
            cvg_order_items.addView(createOrderItemView(item, business))
        }
    }

    private fun showPriceInfo(order: JSell) {
        cvg_price_info.removeAllViews()
        order.priceInfo?.forEach { price ->
            cvg_price_info.addView(createPriceView(price))
        }
    }

    private fun createFilterView(item: JPostFilter): View {
        val filterView = MyTextView(context!!)
        filterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        filterView.setTextColor(getColor(R.color.text_black_white))
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        filterView.layoutParams = params
        // Renders as "name: value".
        val itemText = "${item.filterName}: ${item.name}"
        val mSpannable = SpannableString(itemText)
        // The span covers the filter name plus the colon. For the name "Size", length 4, it
        // colours characters 0 to 5, which is "Size:".
        mSpannable.setSpan(
            ForegroundColorSpan(getColor(R.color.text_grayLight)), 0, item.filterName.length + 1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        filterView.text = mSpannable
        return filterView
    }

    private fun createOrderItemView(item: JOrder.Item, business: JBusiness): View {
        // Inflated against cvg_order_items without attaching, so LinearLayout params apply when
        // the view is added later.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_order_item, cvg_order_items, false)
        val cv_store_detail: View = view.findViewById(R.id.cvg_store_detail)
        gone(cv_store_detail)
        // Uses the first media hash of the post. With no post info or media, a null URL is passed
        // to the loader.
        ImageLoader.buildRequest(context!!, item.getPostInfo()?.media?.firstOrNull()?.hash?.toMediaUrl())
            .into(view.findViewById<android.widget.ImageView>(R.id.img_post))
        val tv_post_title: MyTextView = view.findViewById(R.id.tv_post_title)
        val title = item.getPostInfo()?.title ?: ""
        tv_post_title.text = title
        val tv_business_name: MyTextView = view.findViewById(R.id.tv_business_name)
        tv_business_name.text = business.name
        // Only an explicit true shows the verified icon. Null counts as not verified.
        if (business.isVerified == true) {
            val tv_ic_business = view.findViewById<MyIconTextView>(R.id.tv_ic_business)
            tv_ic_business.setVerifiedIcon(context!!)
        }
        val strCount = getLocalizedString(R.string.order_history_msg_count)
        // The text is label, count and unit, with the unit empty if missing. The grey span covers
        // only the label, from 0 to strCount.length.
        val itemText = "$strCount ${item.count} ${item.getPostInfo()?.unit ?: ""}"
        val mSpannable = SpannableString(itemText)
        mSpannable.setSpan(
            ForegroundColorSpan(getColor(R.color.text_grayLight)), 0, strCount.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        val tv_order_item_count: MyTextView = view.findViewById(R.id.tv_order_item_count)
        tv_order_item_count.text = mSpannable

        val strPriceMsg = getLocalizedString(R.string.msg_price)
        // The price is turned into a string and given the currency. The orange span covers the
        // label and its colon.
        val itemPrice = "$strPriceMsg: ${"${item.price}".addCurrency(context!!)}"
        val mSpannablePrice = SpannableString(itemPrice)
        mSpannablePrice.setSpan(
            ForegroundColorSpan(getColor(R.color.text_orange)), 0, strPriceMsg.length + 1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        val tv_order_item_price: MyTextView = view.findViewById(R.id.tv_order_item_price)
        tv_order_item_price.text = mSpannablePrice

        // Each filter adds one coloured line to the item's filter container.
        item.filters?.let { filters ->
            if (filters.isNullOrEmpty()
                    .not()
            ) for (filter in filters) {
                view.findViewById<LinearLayout>(R.id.cvg_buy_filter).addView(createFilterView(filter))
            }
        }
        return view
    }

    @SuppressLint("InflateParams")
    private fun createPriceView(item: JOrderInfoItem): View {
        val priceView = LayoutInflater.from(context)
            .inflate(R.layout.item_buy_price, null, false)
        val tvPriceTitle: MyTextView = priceView.findViewById(R.id.tv_price_title)
        tvPriceTitle.text = item.title
        val tvPrice = priceView.findViewById<MyTextView>(R.id.tv_price)
        // A non-null value is formatted with the currency. The inner fallback to valueText applies
        // only if addCurrency returns null, and a null value uses valueText directly.
        tvPrice.text = item.value?.let { it.toString().addCurrency(context!!) ?: item.valueText } ?: item.valueText
        return priceView
    }

    @SuppressLint("InflateParams")
    private fun createDeliveryInfoView(item: JOrderInfoItem, isLast: Boolean): View {
        // Inflated without a parent, so the default params of the container it is added to apply.
        val view = LayoutInflater.from(context).inflate(R.layout.item_delivery_info, null, false)
        view.tv_delivery_title.text = item.title
        view.tv_delivery_value.text = item.getDeliveryValue(context!!)
        // The price part of a row is hidden only on the last row.
        if (isLast)
            gone(view.delivery_item_price)
        return view
    }

}
