/*
 * Shows the checkout payment step as one list whose FastAdapter joins five ItemAdapters: seller
 * carts, price info, discount, payment methods and agreement. All of them are filled from a
 * CheckoutViewModel shared with the host activity. onCreate registers observers for basket-inquiry
 * and payment results, and resetShowcase either pops the screen or wires the submit button and
 * builds the list. A successful basket inquiry copies its result into the shared view model and
 * rebuilds the list. A successful payment may open the returned deep link.
 */
package ir.welveto.app.app.buy

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.scenarios.payment.BusinessCartItem
import ir.welveto.app.app.scenarios.payment.DiscountItem
import ir.welveto.app.app.scenarios.payment.PaperFactorItem
import ir.welveto.app.app.scenarios.payment.PaymentMethodsItem
import ir.welveto.app.app.scenarios.payment.PriceInfoItem
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.smartrecyclerview.SmartRecyclerView
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.KeyboardVisibilityDetector
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.local.cart.CartSharedPref
import ir.welveto.app.models.payment.JPaymentMethod
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import org.koin.android.ext.android.get

class BuyPaymentInfoFragment : BaseFragment() {
    private val paymentViewModel: PaymentViewModel by lazy {
        ViewModelProviders.of(this).get(PaymentViewModel::class.java)
    }

    /**
     * Scoped to the activity under the key "BuyViewModel", so any fragment in the same activity
     * that asks with that key gets this same instance. activity!! throws if this is first read
     * while the fragment is detached.
     */
    private val buyViewModel: CheckoutViewModel by lazy {
        ViewModelProviders.of(activity!!).get("BuyViewModel", CheckoutViewModel::class.java)
    }
    private var disposable: KeyboardVisibilityDetector.KeyboardVisibilityListener? = null
    override fun getScreenNameRes(): Int = R.string.screen_buy_payment_info

    override fun getTitleRes(): Int = R.string.title_buy_payment_info

    override fun getLayoutId(): Int = R.layout.fragment_buy_payment_info

    override fun initViews(view: View, savedInstanceState: Bundle?) {

    }

    override fun onDestroy() {
        super.onDestroy()
        KeyboardVisibilityDetector.unregister(disposable)
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // Without order info or payment methods there is nothing to pay, so the screen is popped.
        // The adapter below is still assigned in either case.
        if (buyViewModel.orderInfos.isNullOrEmpty() || buyViewModel.paymentMethods.isNullOrEmpty()) pop() else {
            setupSubmitButton()
        }

        // The shared adapter is set again on each call, so the list shows whatever populateItems
        // last built.
        requireView().findViewById<SmartRecyclerView>(ResourceIds.rv_buy_pay_info).adapter = adapter
    }

    private val businessAdapter = ItemAdapter<BusinessCartItem>()
    private val orderInfoAdapter = ItemAdapter<PriceInfoItem>()
    private val basketAdapter = ItemAdapter<DiscountItem>()
    private val paymentMethodAdapter = ItemAdapter<PaymentMethodsItem>()
    private val agreementAdapter = ItemAdapter<PaperFactorItem>()
    /**
     * The order of this list fixes the display order: carts first, then price info, discount,
     * payment methods and agreement last.
     */
    private val adapter =
        FastAdapter.with(
            listOf(
                businessAdapter, orderInfoAdapter, basketAdapter, paymentMethodAdapter,
                agreementAdapter
            )
        )

    /**
     * The pay body is built when the button is clicked, not when it is wired. It therefore carries
     * the method, agreement choice and discount held in the shared view model at that moment.
     */
    private fun setupSubmitButton() {
        requireView().findViewById<MyMaterialButton>(ResourceIds.btn_submit).setOnClickListener {
            // The result arrives through buyPaymentLive, which observePayment handles.
            paymentViewModel.submitPayment(buyViewModel.buildPay())
        }

        populateItems()
    }

    /**
     * Observers are tied to the fragment's own lifecycle and registered once in onCreate, before
     * any view exists.
     */
    private fun observeBasketInquiry() {
        paymentViewModel.paymentRepository.basketInquiryLive.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> {
                    // Each state replaces the discount row with one that carries the ApiResult, so
                    // that row alone reflects loading, success or error.
                    basketAdapter.clear()
                    basketAdapter.add(DiscountItem(paymentViewModel, buyViewModel, it))
                }
                is ApiResult.Success -> {
                    // A null result skips the copy, and only the discount row is updated.
                    it.response.result?.let { basketInquiry ->
                        buyViewModel.orderInfos = basketInquiry.info
                        buyViewModel.paymentMethods = basketInquiry.paymentMethods
                        buyViewModel.totalPrice = basketInquiry.totalPrice
                        buyViewModel.discountCode = basketInquiry.discountInfo?.code
                        buyViewModel.discountAmount = basketInquiry.discountInfo?.amount
                        buyViewModel.sellerInfos = basketInquiry.sellersInfo
                        // populateItems clears basketAdapter and adds a stateless DiscountItem.
                        // The two lines after it must therefore run afterwards to swap in the
                        // state-bearing row.
                        populateItems()
                    }
                    basketAdapter.clear()
                    basketAdapter.add(DiscountItem(paymentViewModel, buyViewModel, it))
                }
                is ApiResult.Error -> {
                    basketAdapter.clear()
                    basketAdapter.add(DiscountItem(paymentViewModel, buyViewModel, it))
                }
            }
        })
    }

    private fun observePayment() {
        paymentViewModel.paymentRepository.buyPaymentLive.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> {
                    // A transparent progress overlay covers the screen while the payment runs.
                    // Success and error both hide it again.
                    requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)
                        .makeVisible()
                }
                is ApiResult.Success -> {
                    // The link is opened only when it is non-blank and the host is MainActivity.
                    // The !! below depends on this check.
                    if (!it.response.result?.deeplink.isNullOrBlank() && activity is MainActivity)
                        get<DeepLinkHandler>().openUrl(
                            activity as MainActivity,
                            it.response.result?.deeplink!!
                        )
                    requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)
                        .gone()
                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)
                        .gone()
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeBasketInquiry()
        observePayment()
    }

    private fun populateItems() {
        // The button is disabled and tinted gray before every rebuild. It stays that way until a
        // method is clicked again, even if paymentMethodId still holds an earlier choice.
        requireView().findViewById<MyMaterialButton>(ResourceIds.btn_submit)
            .also { it.isEnabled = false }.backgroundTintList =
            ColorStateList.valueOf(
                getColor(
                    R.color.background_gray
                )
            )

        businessAdapter.clear()
        orderInfoAdapter.clear()
        basketAdapter.clear()
        paymentMethodAdapter.clear()
        agreementAdapter.clear()
        // Each saved cart takes the deliveryPrice of the seller entry whose business equals the
        // cart's business id. For example, with entries for businesses 3 and 7, the cart for
        // business 7 gets entry 7's price. If nothing matches, the cart keeps its old value. If
        // several entries match, the last one wins.
        CartSharedPref.allBusiness.forEach { cart ->
            buyViewModel.sellerInfos?.forEach { sellerInfo ->
                if (sellerInfo.business == cart.business?.id) {
                    cart.deliveryPrice = sellerInfo.deliveryPrice
                }
            }
            businessAdapter.add(BusinessCartItem(cart))
        }

        // When orderInfos is null, no price row is shown.
        buyViewModel.orderInfos?.let {
            orderInfoAdapter.add(PriceInfoItem(it))
        }

        basketAdapter.add(DiscountItem(paymentViewModel, buyViewModel))


        buyViewModel.paymentMethods?.let {
            paymentMethodAdapter.add(PaymentMethodsItem(it))
        }
        // The listener is attached only to the first item. At most one item exists, since a single
        // PaymentMethodsItem holds the whole method list.
        paymentMethodAdapter.adapterItems.firstOrNull()?.setListener(object :
            PaymentMethodsItem.OnPaymentMethodClickListener {
            override fun onMethodClick(paymentMethod: JPaymentMethod) {
                buyViewModel.paymentMethodId = paymentMethod.id
                requireView().findViewById<MyMaterialButton>(ResourceIds.btn_submit).apply {
                    // The button label takes the chosen method's action text. The button is
                    // enabled and orange only when that method has a non-null id.
                    text = paymentMethod.action
                    if (buyViewModel.paymentMethodId == null) {
                        isEnabled = false
                        backgroundTintList = ColorStateList.valueOf(this@BuyPaymentInfoFragment.getColor(R.color.background_gray))
                    } else {
                        isEnabled = true
                        backgroundTintList = ColorStateList.valueOf(this@BuyPaymentInfoFragment.getColor(R.color.background_orange))
                    }
                }
            }
        })

        agreementAdapter.add(PaperFactorItem())
        // getAdapterItem(0) relies on the clear above, which leaves this PaperFactorItem as the
        // only item.
        agreementAdapter.getAdapterItem(0).setListener(object :
            PaperFactorItem.OnPaperFactorClickListener {
            override fun onChecked(isChecked: Boolean) {
                // The checkbox state is kept in the shared view model so that buildPay can read it
                // on submit.
                buyViewModel.isOnline = isChecked
            }

        })
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment BuyPaymentInfoFragment.
         */
        fun create(): BuyPaymentInfoFragment {
            // The arguments bundle is empty. The screen reads its state from the shared
            // CheckoutViewModel.
            val fragment = BuyPaymentInfoFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
