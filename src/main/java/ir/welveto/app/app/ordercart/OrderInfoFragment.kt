/*
 * Shows the details of one order and lets the buyer chat with the seller, report the order or
 * confirm receipt. resetShowcase reads the order id from the arguments into the shared
 * OrderDetailViewModel, wires the buttons, attaches observers to the view model's repositories and
 * then starts the load. When the order arrives, bindOrder stores it in the view model and fills
 * the info grid, item list, address, delivery rows and price rows. Each observer toggles the same
 * transparent progress overlay: it is shown on Loading and hidden on Success or Error. Chat and
 * receipt actions report back through their own LiveData, and those observers either push the chat
 * screen or show a toast and pop.
 */
package ir.welveto.app.app.ordercart

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import ir.welveto.app.R
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.chat.ChatMessageFragment
import ir.welveto.app.app.reportmenu.ReportMenuFragment
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JPostFilter
import ir.welveto.app.models.payment.JOrderInfoItem
import ir.welveto.app.models.user.JOrder
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setVerifiedIcon
import ir.welveto.app.util.toMediaUrl

import kotlinx.android.synthetic.main.item_buy_price.view.*
import kotlinx.android.synthetic.main.item_delivery_info.view.*
import kotlinx.android.synthetic.main.item_order_info.view.*
import kotlinx.android.synthetic.main.item_order_item.view.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class OrderInfoFragment : BaseFragment() {
    /**
     * Shared state for the screen: orderId is set from the arguments and order is set once loading
     * succeeds; the chat and report buttons read both later.
     */
    private val viewModel: OrderDetailViewModel by viewModel()

    companion object {
        // The id is stored under "bundle_key_order_id", the same key readOrderIdArgument reads, so
        // both must change together.
        fun newInstance(orderId: String): OrderInfoFragment {
            return OrderInfoFragment().apply {
                arguments = Bundle().apply {
                    putString("bundle_key_order_id", orderId)
                }
            }
        }
    }

    override fun getLayoutId(): Int =
        R.layout.fragment_order_info
    override fun getTitleRes(): Int =
        R.string.title_order_info
    override fun getScreenNameRes(): Int =
        R.string.screen_order_info

    /**
     * Each map entry becomes one cell, with the key as title and the value as subtitle, in the
     * map's insertion order. Cell width is the grid's current width divided by its column count,
     * using integer division: 1080 px over 3 columns gives 360 px per cell. The width is read at
     * call time, so it depends on the grid having been laid out.
     */
    private fun addInfoGrid(gridArgs: LinkedHashMap<String, String>) {
        for (orderDetail in gridArgs.entries) {
            val v = LayoutInflater.from(context).inflate(
                R.layout.item_order_info,
                null, false
            )
            val layoutParams = GridLayout.LayoutParams()
            layoutParams.width =
                requireView().findViewById<GridLayout>(R.id.grid_layout).width / (requireView().findViewById<GridLayout>(R.id.grid_layout).columnCount)

            layoutParams.setGravity(Gravity.CENTER)
            v.layoutParams = layoutParams
            v.tv_title.text = orderDetail.key
            v.tv_sub_title.text = orderDetail.value
            requireView().findViewById<GridLayout>(R.id.grid_layout).addView(
                v,
            )
        }
    }

    /**
     * Only the accept button calls confirmOrderReceived. Its outcome arrives through
     * userRepo.statusLiveData and is handled in observeReceiptResult. Cancelling, or dismissing
     * the cancelable dialog, changes nothing.
     */
    private fun showReceiveDialog() {
        ThemedDialog.Builder(context!!).apply {
            setIcon(
                Icon(
                    getLocalizedString(R.string.icon_info),
                    ContextCompat.getColor(this@OrderInfoFragment.context!!, R.color.background_blue)
                )
            )
            setTitle(getLocalizedString(R.string.order_history_msg_submit_deliver_dialog_title))
            setMessageText(getLocalizedString(R.string.order_history_msg_submit_deliver_dialog_message))
            setPositiveButton(getLocalizedString(R.string.act_accept)) { d, _ ->
                viewModel.confirmOrderReceived()
                d.dismiss()
            }
            setNegativeButton(getLocalizedString(R.string.act_cancel)) { d, _ ->
                d.dismiss()
            }
            setCancelable(true)
            create()?.show()
        }
    }

    /**
     * The navigation bar's placeholder text view is reused as a warning-icon button, and ?.let
     * skips setup when the view is not found. The click passes 7 and the order id to
     * ReportMenuFragment, falling back to an empty string when no id was read.
     */
    private fun setupWarningButton() {
        requireView().findViewById<MyIconTextView>(R.id.nav_bar_dummy_text)
            ?.let { view ->
                view.text = getLocalizedString(R.string.icon_warning)
                view.makeVisible()
                view.setOnClickListener {
                    push(ReportMenuFragment.newInstance(7, viewModel.orderId ?: ""))
                }
            }
    }

    private fun readOrderIdArgument() {
        // This is null when the fragment has no arguments or the key is absent.
        viewModel.orderId = arguments?.getString("bundle_key_order_id")
    }

    /**
     * When isLast is true, the delivery_item_price view is hidden for that row. showDeliveryInfo
     * sets it only for the final index, so with three items only the row at index 2 hides it.
     */
    private fun createDeliveryInfoView(
        item: JOrderInfoItem,
        isLast: Boolean,
    ): View {
        return LayoutInflater.from(context).inflate(
            R.layout.item_delivery_info,
            null, false
        ).apply {
            tv_delivery_title.text = item.title
            tv_delivery_value.text = item.getDeliveryValue(this@OrderInfoFragment.context!!)
            if (isLast) {
                delivery_item_price.gone()
            }
        }
    }

    /**
     * The text reads "filterName: name". The grey span runs from 0 to filterName.length + 1, which
     * covers the filter name plus its colon. For example, "Size: L" greys "Size:" and leaves "L"
     * in the default colour.
     */
    private fun createFilterView(filter: JPostFilter): View {
        return MyTextView(context!!).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f)
            setTextColor(getColor(R.color.text_black_white))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val filterNameText = SpannableString(
                "${filter.filterName}: ${filter.name}"
            )
            filterNameText.setSpan(
                ForegroundColorSpan(getColor(R.color.text_grayLight)),
                0,
                filter.filterName.length + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            this.text = filterNameText
        }
    }

    private fun createOrderItemView(item: JOrder.Item, business: JBusiness): View {
        // The order items container is passed only so the root gets matching layout params;
        // attachToRoot is false because showOrderItems adds the view itself.
        val v = LayoutInflater.from(context).inflate(
            R.layout.item_order_item,
            requireView().findViewById<LinearLayout>(R.id.cvg_order_items), false
        )
        // The image uses the first media hash of the post. The uri is null when there is no post
        // info or no media, and it is still passed to ImageLoader.
        val uri = item.getPostInfo()?.media?.firstOrNull()?.hash?.toMediaUrl()
        val req = ImageLoader.buildRequest(context!!, uri)
        req.into(v.img_post)
        v.tv_post_title.text = item.getPostInfo()?.title
        v.tv_business_name.text = business.name
        if (business.isVerified == true) {
            v.tv_ic_business.setVerifiedIcon(context!!)
        }
        // Only the localized label is greyed, not the count. A missing unit leaves an empty string
        // after the count.
        val orderCount = getLocalizedString(R.string.order_history_msg_count)
        val orderCountText =
            SpannableString("$orderCount ${item.count} ${item.getPostInfo()?.unit ?: ""}")
        orderCountText.setSpan(
            ForegroundColorSpan(getColor(R.color.text_grayLight)),
            0,
            orderCount.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        v.tv_order_item_count.text = orderCountText
        // The orange span covers the label plus the colon that follows it, while the
        // currency-formatted price keeps its default colour.
        val orderPriceStr = getLocalizedString(R.string.msg_price)
        val orderPrice =
            SpannableString("$orderPriceStr: ${item.price.toString().addCurrency(context!!)}")
        orderPrice.setSpan(
            ForegroundColorSpan(getColor(R.color.text_orange)),
            0,
            orderPriceStr.length + 1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        v.tv_order_item_price.text = orderPrice

        // Each filter becomes its own text line inside cvg_buy_filter, in list order.
        if (!item.filters.isNullOrEmpty()) {
            item.filters.forEach { filter ->
                val filterView = createFilterView(filter)
                v.cvg_buy_filter.addView(filterView)
            }
        }
        return v
    }

    /**
     * A numeric value is shown with currency formatting. valueText is used only when value is
     * null, and the price is then unformatted.
     */
    private fun createPriceView(item: JOrderInfoItem): View {
        return LayoutInflater.from(context).inflate(
            R.layout.item_buy_price,
            null, false
        ).apply {
            tv_price_title.text = item.title
            tv_price.text = item.value?.toString()?.addCurrency(this@OrderInfoFragment.context!!) ?: item.valueText
        }
    }

    /**
     * The chat click does nothing until an order with a non-blank seller id has been loaded. The
     * dialog it finds or creates is delivered through findDialogLiveData.
     */
    private fun setupButtons() {
        requireView().findViewById<MyMaterialButton>(R.id.btn_chat).setOnClickListener {
            val businessId = viewModel.order?.seller?.id
            if (!businessId.isNullOrBlank()) {
                viewModel.chatRepo.findOrCreateDialog(businessId)
            }
        }
        requireView().findViewById<MyMaterialButton>(R.id.btn_order_received)
            .setOnClickListener {
                showReceiveDialog()
            }
    }

    private fun observeDialogEvents() {
        // Only Success acts. Loading, Error and any other content, including null, fall through
        // without effect.
        viewModel.chatRepo.findDialogLiveData.observe(this) { apiResultEvent ->
            when (val apiResult = apiResultEvent.getContentIfNotHandled()) {
                is ApiResult.Loading -> {
                }
                is ApiResult.Success -> {
                    val response = apiResult.response.result
                    val dialog = response?.dialog
                    // When the response carries no dialog, an empty id and type 0 are passed to
                    // the chat screen.
                    val dialogId = dialog?.id ?: ""
                    pushWithDelay(ChatMessageFragment.newInstance(dialogId, dialog?.type ?: 0, ""))
                }
                is ApiResult.Error -> {
                }
                else -> {}
            }
        }

    }

    /**
     * This handles the result of confirmOrderReceived. The overlay is shown on Loading and hidden
     * on both Success and Error, so a failed confirmation leaves the screen usable.
     */
    private fun observeReceiptResult() {
        viewModel.userRepo.statusLiveData.observe(this) {
            when (it) {
                is ApiResult.Loading -> {
                    requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(
                        R.id.transparent_progress_layout_container
                    ).makeVisible()
                }

                is ApiResult.Success -> {
                    // On success the toast is shown before pop runs.
                    showToastRes(R.string.order_history_msg_order_received_success)
                    pop()
                    requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(
                        R.id.transparent_progress_layout_container
                    ).gone()
                }
                is ApiResult.Error -> {
                    requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(
                        R.id.transparent_progress_layout_container
                    ).gone()
                }
            }
        }
    }

    private fun observeOrderInfo() {
        // The fragment itself is the lifecycle owner, so updates arrive only while it is active.
        viewModel.userRepo.orderInfoLiveData.observe(this) {
            when (it) {
                is ApiResult.Loading -> {
                    requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(
                        R.id.transparent_progress_layout_container
                    ).makeVisible()
                }

                is ApiResult.Success -> {
                    // A Success without an order skips binding but still hides the overlay. The
                    // order is stored before binding so the button handlers can read
                    // viewModel.order.
                    it.response.result?.order?.let { order ->
                        viewModel.order = order
                        bindOrder(order)
                    }
                    requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(
                        R.id.transparent_progress_layout_container
                    ).gone()
                }
                is ApiResult.Error -> {
                    requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(
                        R.id.transparent_progress_layout_container
                    ).gone()
                }
            }
        }
    }


    private fun showDeliveryInfo(deliveryInfo: ArrayList<JOrderInfoItem>) {
        // Clearing first keeps a repeated bind from duplicating rows.
        requireView().findViewById<LinearLayout>(R.id.cvg_delivery_info).removeAllViews()
        for ((i, item) in deliveryInfo.withIndex()) {
            requireView().findViewById<LinearLayout>(R.id.cvg_delivery_info).addView(
                createDeliveryInfoView(
                    item,
                    i == deliveryInfo.size - 1
                ),
            )
        }
    }

    /**
     * Each section is filled only when its data is present. The delivery container and the receipt
     * button are explicitly shown or hidden on every bind. The address views are only ever made
     * visible here, so they otherwise keep their layout default.
     */
    private fun bindOrder(order: JOrder) {
        // The report button is offered only for these statuses
        if (order.status in arrayOf(JOrder.STATUS_PENDING_SEND, JOrder.STATUS_SENT, JOrder.STATUS_DELIVERED)) {
            setupWarningButton()
        }
        // A null or empty detail map leaves the info grid untouched.
        val orderDetail = viewModel.buildOrderDetails(order)
        if (!orderDetail.isNullOrEmpty()) addInfoGrid(orderDetail)
        if (!order.items.isNullOrEmpty()) {
            showOrderItems(order.items, order.seller)
        }
        if (order.getCompleteAddress().isNotBlank()) {
            requireView().findViewById<MyTextView>(R.id.tv_send_to).text = order.getCompleteAddress()
            requireView().findViewById<MyTextView>(R.id.tv_send_to_title).makeVisible()
            requireView().findViewById<MyTextView>(R.id.tv_send_to).makeVisible()
        }
        if (!order.deliveryInfo.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.cvg_delivery_info).makeVisible()
            showDeliveryInfo(order.deliveryInfo)
        } else requireView().findViewById<LinearLayout>(R.id.cvg_delivery_info).gone()
        if (order.priceInfo != null) {
            showPriceInfo(order)
        }
        // Receipt can be confirmed only while the order has status 2
        if (order.status == JOrder.STATUS_SENT) {
            requireView().findViewById<MyMaterialButton>(R.id.btn_order_received)
                .makeVisible()
        } else {
            requireView().findViewById<MyMaterialButton>(R.id.btn_order_received)
                .gone()
        }
    }

    private fun showOrderItems(orderItems: ArrayList<JOrder.Item>, business: JBusiness) {
        requireView().findViewById<LinearLayout>(R.id.cvg_order_items).removeAllViews()
        for (item in orderItems) {
            requireView().findViewById<LinearLayout>(R.id.cvg_order_items).addView(
                createOrderItemView(item, business),
            )
        }
    }

    /**
     * The first row is always the order status, showing deliveryTitle in orange. After it comes
     * one row per priceInfo entry, in list order.
     */
    private fun showPriceInfo(order: JOrder) {
        requireView().findViewById<LinearLayout>(R.id.cvg_price_info).removeAllViews()
        val statusView = LayoutInflater.from(context).inflate(
            R.layout.item_buy_price,
            null, false
        ).apply {
            tv_price_title.text = getLocalizedString(R.string.order_history_msg_order_status)
            tv_price.text = order.deliveryTitle
            tv_price.setTextColor(getColor(R.color.text_orange))
        }
        requireView().findViewById<LinearLayout>(R.id.cvg_price_info).addView(
            statusView
        )
        order.priceInfo?.forEach {
            requireView().findViewById<LinearLayout>(R.id.cvg_price_info).addView(
                createPriceView(it)
            )
        }
    }

    /**
     * The order id is read first because the report button and the load rely on viewModel.orderId.
     * All observers are attached before loadOrderInfo runs, so they are in place when the load
     * begins reporting.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        readOrderIdArgument()
        setupButtons()
        observeOrderInfo()
        observeDialogEvents()
        observeReceiptResult()
        viewModel.loadOrderInfo()
    }

    /**
     * Only the soft keyboard is hidden here; the screen's setup and loading happen in
     * resetShowcase.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        view.hideSoftInput()
    }
}
