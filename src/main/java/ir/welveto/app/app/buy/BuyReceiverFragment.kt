/*
 * Collects the buyer's and receiver's details and a delivery address for a basket, then starts
 * payment without an online gateway. Arguments from create are read in onCreate into the
 * activity-scoped CheckoutViewModel, which other screens of the same activity can read. The list
 * holds one ReceiverInfoItem at position 0, followed by one AddressItem per fetched address.
 * Address fetch, address delete and basket inquiry results arrive through LiveData observers
 * registered in onCreate; each observer shows the shared progress overlay while loading and hides
 * it on success or error. Submitting validates the basket, the selected address and the form
 * fields, then calls pay.
 */
package ir.welveto.app.app.buy

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.address.AddressItem
import ir.welveto.app.app.address.AddressRemoveListener
import ir.welveto.app.app.address.AddressRemover
import ir.welveto.app.app.address.AddressViewModel
import ir.welveto.app.app.address.NewAddressFragment
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.recycler.ViewClickHandler
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BPay
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toEnglishNum
import org.koin.androidx.viewmodel.ext.android.viewModel

class BuyReceiverFragment : BaseFragment() {

    /**
     * Scoped to this fragment, so its address list and repositories last only as long as this
     * screen.
     */
    val basketViewModel: PayViewModel by lazy { ViewModelProviders.of(this).get(PayViewModel::class.java) }
    /**
     * Scoped to the activity under the "BuyViewModel" key, so every fragment that asks for this
     * key gets the same checkout state.
     */
    private val buyViewModel: CheckoutViewModel by lazy { ViewModelProviders.of(requireActivity()).get("BuyViewModel", CheckoutViewModel::class.java) }
    private val addressViewModel: AddressViewModel by viewModel()
    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val adapter: FastAdapter<IItem<out RecyclerView.ViewHolder>> = FastAdapter.with(itemAdapter)
    private var addressListener: AddressRemoveListener? = null

    override fun getScreenNameRes(): Int {
        return R.string.screen_buy_receiver_info
    }

    override fun getTitle(): Int {
        return R.string.title_buy_receiver_info
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_buy_receiver_info
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // Must run before any delete click, because the delete hook calls addressListener and does
        // nothing while it is still null.
        addressListener = AddressRemover(this, addressViewModel)
        setupSubmit()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Starts the address request; observeAddresses, registered earlier in onCreate, fills the
        // list when the result arrives.
        addressViewModel.fetchAddresses()
    }

    private fun addAddressItems() {
        // keep the receiver info item at position 0, replace the address items after it
        itemAdapter.removeRange(1, itemAdapter.adapterItemCount - 1)
        basketViewModel.addresses.forEachIndexed { _, res ->
            val addressItem = AddressItem(res, true)
            // Exactly one address is marked only if its id equals selectedAddressId; if no id
            // matches, none is marked.
            addressItem.isSelected = buyViewModel.selectedAddressId == res.id
            itemAdapter.add(addressItem)
        }
    }

    /**
     * A blank basket id leaves the screen. A missing address only shows a toast.
     * True is returned only when the fields also validate.
     */
    private fun validateBuyInfo(): Boolean {
        if (buyViewModel.basketId.isNullOrBlank())
            pop()
        else if (buyViewModel.selectedAddressId.isNullOrBlank())
            showToast(getLocalizedString(R.string.buy_receiver_err_no_address_selected))
        else {
            return validateFields()
        }
        return false
    }

    private fun setupSubmit() {
        requireView().findViewById<MyMaterialButton>(R.id.btn_submit).setOnClickListener {
            view?.hideSoftInput()
            if (validateBuyInfo()) {
                // Sends the payment body built by the shared view model from the basket id,
                // address, identity info and description filled in during validation.
                basketViewModel.pay(buyViewModel.buildPayWithoutOnline())
            }
        }

        setupRecyclerView()
        // Throws if the business in the app container is null. The national code and mobile fields
        // start from the current user's values, or from null when there is no user.
        val receiverItem = ReceiverInfoItem(basketViewModel.payRepository.appContainer.business!!)
        receiverItem.nationalCode = basketViewModel.payRepository.currentUser?.nationalCode
        receiverItem.mobile = basketViewModel.payRepository.currentUser?.mobile
        // Must be the first item added, since validateFields reads position 0 and addAddressItems
        // keeps only position 0.
        itemAdapter.add(receiverItem)
        setupAdapterItems()
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun observeAddresses() {
        addressViewModel.addressRepo.addressesLiveData.observe(this, Observer {
            when (it) {
                is ApiResult.Success -> {
                    // A null or empty result leaves the previous addresses and list items
                    // unchanged.
                    if (!it.response.result.isNullOrEmpty()) {
                        basketViewModel.addresses.clear()
                        basketViewModel.addresses.addAll(it.response.result!!.toList())
                        // Falls back to the first address when nothing is selected yet or the
                        // selected one is no longer returned.
                        if (basketViewModel.addresses.find { address -> address.id == buyViewModel.selectedAddressId } == null) {
                            buyViewModel.selectedAddressId = basketViewModel.addresses[0].id
                        }
                        addAddressItems()
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).makeVisible()
                }
            }
        })
    }

    private fun observeErrors() {
        addressViewModel.addressRepo.deleteLiveData.observe(this, Observer {
            when (it) {
                is ApiResult.Success -> {
                    // The response message and tag are checked separately, so a result can show a
                    // toast, remove an item, do both or do neither.
                    if (!it.response.message.isNullOrBlank())
                        showToast(it.response.message!!)
                    if (!it.response.tag.isNullOrBlank())
                        removeItem(it.response.tag!!)

                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).makeVisible()
                }
            }
        })
    }

    private fun observeBasketInquiry() {
        basketViewModel.shopRepository.basketInquiryLive.observe(this, Observer {
            when (it) {
                is ApiResult.Success -> {
                    // A null result still moves on to the payment info screen below, with the
                    // earlier checkout values unchanged.
                    if (it.response.result != null) {
                        buyViewModel.orderInfos = it.response.result!!.info
                        buyViewModel.paymentMethods = it.response.result!!.paymentMethods
                        buyViewModel.totalPrice = it.response.result!!.totalPrice
                        buyViewModel.sellerInfos = it.response.result!!.sellersInfo
                    }
                    push(BuyPaymentInfoFragment.create())
                    // Clearing the value after navigating keeps a later re-observation from
                    // pushing the payment screen again; the null that is delivered matches no
                    // branch.
                    basketViewModel.shopRepository.basketInquiryLive.value = null
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).makeVisible()
                }
            }
        })
    }

    private fun removeItem(tag: String) {
        // Matches only items whose identifier is the tag's String.hashCode() widened to Long.
        val id = tag.hashCode().toLong()
        itemAdapter.removeByIdentifier(id)
    }

    private fun setupAdapterItems() {

        val addressClick = ViewClickHandler<AddressItem>(R.id.cvg_news_item) { _, item ->
            buyViewModel.selectedAddressId = item.data.id
            for (i in itemAdapter.adapterItems) {
                if (i is AddressItem)
                    i.isSelected = buyViewModel.selectedAddressId == i.data.id
            }
            // Rebinds the whole list, because both the newly selected item and the previously
            // selected one change.
            adapter.notifyAdapterDataSetChanged()
        }

        val editClick = ViewClickHandler<AddressItem>(R.id.cvg_edit) { _, data ->
            push(NewAddressFragment.newInstance(data.data))
        }

        val deleteClick = ViewClickHandler<AddressItem>(R.id.tv_ic_delete) { _, data ->
            addressListener?.removeAddress(data.data.id)
        }

        // This hook is on ReceiverInfoItem, because the new-address button sits in the receiver
        // form rather than in an address row.
        val newAddressClick = ViewClickHandler<ReceiverInfoItem>(R.id.btn_new_address) { _, _ ->
            push(NewAddressFragment.newInstance())
        }

        adapter.addEventHook(addressClick)
        adapter.addEventHook(editClick)
        adapter.addEventHook(deleteClick)
        adapter.addEventHook(newAddressClick)
    }

    private fun fillBuyInfo(view: View) {
        // Only called after validateFields has passed, so the orderer name, receiver name and
        // mobile are known not to be blank here.
        buyViewModel.identityInfo = BPay.BIdentityInfo(
            view.findViewById<MyEditTextWithError>(R.id.et_orderer_name).text,
            view.findViewById<MyEditTextWithError>(R.id.et_national_code).text.takeIf { !it.isNullOrBlank() }?.toEnglishNum(),
            view.findViewById<MyEditTextWithError>(R.id.et_receiver_name).text,
            view.findViewById<MyEditTextWithError>(R.id.et_mobile).text.toEnglishNum()
        )

        // A blank description is stored as null rather than as an empty string.
        buyViewModel.description = view.findViewById<MyEditTextWithError>(R.id.et_description).text.takeIf { !it.isBlank() }
    }

    private fun validateFields(): Boolean {
        // Returns false when position 0 is not a ReceiverInfoItem or its itemView is null, so
        // submitting does nothing in that case.
        val view = (itemAdapter.getAdapterItem(0) as? ReceiverInfoItem)?.itemView
        if (view != null) {
            val ordererName = view.findViewById<MyEditTextWithError>(R.id.et_orderer_name)
            val receiverName = view.findViewById<MyEditTextWithError>(R.id.et_receiver_name)
            val mobile = view.findViewById<MyEditTextWithError>(R.id.et_mobile)
            // Checks run in a fixed order and stop at the first blank field. For example, with the
            // orderer name filled and the receiver name blank, only the receiver error is shown
            // and the mobile is not checked. Errors already shown stay visible until all three
            // fields pass.
            when {
                ordererName.text.isNullOrBlank() -> {
                    ordererName.setErrorText(getLocalizedString(R.string.err_empty_input))
                    ordererName.setErrorVisibility(true)
                }
                receiverName.text.isNullOrBlank() -> {
                    receiverName.setErrorText(getLocalizedString(R.string.err_empty_input))
                    receiverName.setErrorVisibility(true)
                }
                mobile.text.isNullOrBlank() -> {
                    mobile.setErrorText(getLocalizedString(R.string.err_empty_input))
                    mobile.setErrorVisibility(true)
                }
                else -> {
                    ordererName.setErrorVisibility(false)
                    receiverName.setErrorVisibility(false)
                    mobile.setErrorVisibility(false)

                    fillBuyInfo(view)
                    return true
                }
            }
        }
        return false
    }

    override fun onMessageEvent(messageEvent: MessageEvent) {
        super.onMessageEvent(messageEvent)
        // No message type is handled here; every event goes only to the base class.
        when (messageEvent.type) {
            else -> {}
        }
    }

    override fun onPause() {
        super.onPause()
        // Forwards the pause to eventHandler when one is set.
        eventHandler?.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        observeAddresses()
        observeErrors()
        observeBasketInquiry()
        // Missing arguments give a blank basket id, and validateBuyInfo then pops the screen on
        // submit.
        buyViewModel.basketId = arguments?.getString("BASKET_ID") ?: ""
        val price = arguments?.getLong("SELECTED_PRICE") ?: 0L
        val count = arguments?.getInt("SELECTED_COUNT") ?: 0
        // The starting total is unit price times count; for example, a price of 25000 and a count
        // of 3 give 75000 until a basket inquiry replaces it.
        buyViewModel.totalPrice = price * count
        buyViewModel.count = count
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun create(basketId: String, price: Long, count: Int): BuyReceiverFragment {
            val f = BuyReceiverFragment()
            val bundle = Bundle()
            // These keys must match the ones read in onCreate, or the arguments fall back to their
            // defaults.
            bundle.putString("BASKET_ID", basketId)
            bundle.putLong("SELECTED_PRICE", price)
            bundle.putInt("SELECTED_COUNT", count)
            f.arguments = bundle
            return f
        }
    }
}
