/*
 * Shows one sell's details and lets the seller choose a shipping type and submit a tracking code
 * for it. The fragment puts the order id from its arguments into the view model and observes three
 * repository LiveData streams. It then asks the view model to load the shipping types and the sell
 * info. Loaded shipping types fill the picker dialog, and the chosen id is stored in the view
 * model, where it gates submission. Sell info fills a grid of label/value cells plus the address,
 * postal code and deadline, and a successful submit shows a toast and pops the screen.
 */
package ir.welveto.app.app.mysells

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JPicker
import ir.welveto.app.models.user.JSell
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_send_order.*

class SendOrderFragment : BaseFragment(), PickerDialog.OnPickerItemSelectListener {

    // Created on first access and scoped to this fragment, so every step below reads and writes
    // the same orderId, sentTypes and sentTypeId.
    val viewModel: SendOrderViewModel by lazy {
        ViewModelProviders.of(this).get(SendOrderViewModel::class.java)
    }

    override fun getScreenNameRes(): Int = R.string.screen_send_order
    override fun getTitleRes(): Int = R.string.title_send_order
    override fun getLayoutId(): Int = R.layout.fragment_send_order

    // readOrderArgument has to run before the load calls, because loadSellInfo fetches only
    // when orderId is set. The observers are registered before loading starts.
    override fun resetShowcase() {
        super.resetShowcase()
        readOrderArgument()
        setClickListeners()
        observeOrderPrepare()
        observeSellInfo()
        observeSubmit()
        viewModel.loadOrderPrepare()
        viewModel.loadSellInfo()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        view.hideSoftInput()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun readOrderArgument() {
        // The key must match the one newInstance writes; if it is absent, orderId stays null and
        // loadSellInfo fetches nothing.
        viewModel.orderId = arguments?.getString("bundle_key_order_id")
    }

    private fun setClickListeners() {
        cvg_sent_type.setOnClickListener {
            showSentTypePicker()
        }
        btn_submit.setOnClickListener {
            submitOrder()
        }
    }

    private fun showSentTypePicker() {
        // sentTypes stays null until the prepare request succeeds with a non-empty list, so a tap
        // before then opens no dialog.
        viewModel.sentTypes?.let {
            if (it.isNotEmpty()) {
                var displayItems = ArrayList<JPicker>()
                // Each JSentType becomes a JPicker carrying the same id and title, so the selected
                // item's id can go straight to sentTypeId.
                it.map {
                    displayItems.add(JPicker(it.id, it.title))
                }
                activity?.supportFragmentManager?.let {
                    PickerDialog.newInstance(
                        getLocalizedString(R.string.send_order_msg_sent_type_popup),
                        displayItems
                    ).apply {
                        // Selecting an item calls back into onItemSelected on this fragment.
                        listener = this@SendOrderFragment
                        show(it.beginTransaction(), "")
                    }
                }
            }
        }
    }

    // The tag is not read, because this screen shows only one picker.
    override fun onItemSelected(selectedItem: JPicker, tag: String?) {
        setSentType(selectedItem.id, selectedItem.title)
    }

    private fun setSentType(id: String?, title: String?) {
        // The label becomes the localized prefix, a space and the chosen title, and the id is kept
        // for submitOrder.
        tv_sent_type.text = "${getLocalizedString(R.string.send_order_msg_sent_type)} $title"
        viewModel.sentTypeId = id
    }

    private fun submitOrder() {
        if (validateSentType()) {
            viewModel.submitTrackingCode(et_tracking_code.text.toString())
        }
    }

    // Only the shipping type is checked here; an empty tracking code is passed on as an empty
    // string.
    private fun validateSentType(): Boolean {
        if (viewModel.sentTypeId == null) {
            showToastRes(R.string.send_order_err_select_sent_type)
            return false
        }
        return true
    }

    private fun observeSellInfo() {
        // Observed with the fragment as lifecycle owner, so updates arrive only while the fragment
        // is started.
        viewModel.repository.sellInfoLiveData.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> {
                    makeVisible(progress_layout_container)
                }
                is ApiResult.Success -> {
                    // A success whose result or order is null shows no details and only hides the
                    // progress layout.
                    it.response.result?.order?.let {
                        viewModel.setCurrentSell(it)
                        showSellDetails(it)
                    }
                    gone(progress_layout_container)
                }
                is ApiResult.Error -> {
                    // Errors only hide the progress layout and show no message.
                    gone(progress_layout_container)
                }
            }
        })
    }

    private fun observeOrderPrepare() {
        viewModel.repository.orderPrepareLiveData.observe(this, Observer {
            when (it) {
                is ApiResult.Success -> {
                    it.response.result?.sentTypes?.let {
                        // An empty list leaves the earlier value in sentTypes, so the picker keeps
                        // using it.
                        if (it.isNotEmpty()) {
                            viewModel.sentTypes = it
                        }
                    }
                }
                else -> {}
            }
        })
    }

    private fun showSellDetails(sell: JSell) {
        val infoMap = viewModel.buildSellInfoMap(sell)
        if (infoMap.isNotEmpty())
            this.addInfoItems(infoMap)
        // The address is shown only when the status is neither 0 nor 4 and the address is not
        // blank. Otherwise both address views keep whatever visibility the layout gives them.
        if (sell.status != 0 && sell.status != 4 && sell.getCompleteAddress().isNotBlank()) {
            tv_send_to.text = sell.getCompleteAddress()
            makeVisible(tv_send_to_title)
            makeVisible(tv_send_to)
        }
        tv_postal_code.text = sell.postalCode ?: ""
        // The text is the formatted time, a space, then the month name. A null deliveryExpireAt
        // leaves only the space.
        tv_send_until.text =
            "${sell.deliveryExpireAt?.let { DateHelper.formatTime(it) } ?: ""} ${sell.deliveryExpireAt?.let {
                DateHelper.toDynamicCalendarDate(
                    it,
                    context!!
                )?.monthName ?: ""
            } ?: ""}"
    }


    private fun addInfoItems(map: LinkedHashMap<String, String>) {
        // LinkedHashMap iterates in insertion order, so the cells appear in the order
        // buildSellInfoMap added them.
        map.forEach {
            val itemView = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_order_info, null, false);
            val layoutParams = GridLayout.LayoutParams();
            // Each cell gets an even share of the grid's current width. For example, 900 px over 3
            // columns gives 300 px per cell.
            layoutParams.width = grid_layout.width / grid_layout.columnCount;
            layoutParams.setGravity(Gravity.CENTER);
            itemView.layoutParams = layoutParams;
            itemView.findViewById<MyTextView>(R.id.tv_title).text = it.key;
            itemView.findViewById<MyTextView>(R.id.tv_sub_title).text = it.value;
            grid_layout.addView(itemView);
        };
    }


    private fun observeSubmit() {
        viewModel.repository.deliveryLiveData.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> {
                    makeVisible(transparent_progress_layout_container)
                }
                is ApiResult.Success -> {
                    showToastRes(R.string.send_order_msg_submit_success)
                    // The screen is popped right after the toast, and the progress layout is
                    // hidden afterwards.
                    pop()
                    gone(transparent_progress_layout_container)
                }
                is ApiResult.Error -> {
                    gone(transparent_progress_layout_container)
                }
            }
        })
    }


    companion object {

        /**
         * Stores the id under the key readOrderArgument reads back when the screen resets.
         */
        fun newInstance(orderId: String): SendOrderFragment {
            SendOrderFragment().apply {
                arguments = Bundle().apply {
                    putString("bundle_key_order_id", orderId)
                }
                return this
            }
        }
    }
}
