/*
 * Shows a read-only preview of a shipment passed in as a parcelable argument, fetches its
 * commission on entry and submits it on confirmation. initViews binds the argument into the view
 * model, registers observers on the view model's commission and submit results, then starts the
 * commission request. Each observer shows the progress overlay while Loading and hides it on
 * Success or Error. After a successful submit it returns to the chat screen in the current
 * navigation stack.
 */
package ir.welveto.app.app.safepayment

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.chat.ChatMessageFragment
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BShipmentData
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.invisible
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener
import kotlinx.android.synthetic.main.fragment_preview_safe_payment.*
import org.koin.android.ext.android.get

class PreviewSafePaymentFragment : BaseFragment() {

    /**
     * Scoped to this fragment through ViewModelProviders, so the bound shipment data lives as long
     * as the fragment's view model does.
     */
    private val viewModel: PreviewSafePaymentViewModel by lazy {
        ViewModelProviders.of(this).get(PreviewSafePaymentViewModel::class.java)
    }

    companion object {
        fun newInstance(data: BShipmentData): PreviewSafePaymentFragment {
            val frag = PreviewSafePaymentFragment()
            frag.arguments = Bundle().apply {
                // This key must match the one read in bindShipmentData, which throws if the
                // argument is absent.
                putParcelable("key_bundle_safe_payment_data", data)
            }
            return frag
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_preview_safe_payment
    }

    override fun getStatusBarColor(): Int {
        return ContextCompat.getColor(context!!, R.color.background_blue)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        simple_nav_bar_layout_container.setBackgroundColor(
            ContextCompat.getColor(
                context!!,
                R.color.background_blue
            )
        )
        simple_nav_bar_back_text.invisible()
        // Must run before calculateCommission below, because it assigns the lateinit shipmentData
        // that the call reads.
        bindShipmentData()
        // Observers are registered before any request starts, so the first Loading result can show
        // the overlay.
        observeSubmitState()
        observeCommission()
        viewModel.calculateCommission(viewModel.shipmentData)
        // Goes back to the previous screen without submitting, so the user can change the data.
        btn_edit_safe_payment.setSafeOnClickListener {
            pop()
        }
        btn_submit_safe_payment.setSafeOnClickListener {
            //submit
            viewModel.submitPayment(viewModel.shipmentData)
            // The analytics event is sent on every tap, whatever the submit result turns out to
            // be.
            get<AnalyticsTracker>().trackCreateSecurePayment()
        }
    }

    private fun observeCommission() {
        viewModel.commissionState?.observe(this, Observer {
            when (it) {

                is ApiResult.Success -> {

                    transparent_progress_layout_container.gone()


                    // Shows the commission followed by the currency label, for example a
                    // commission of 5000 is shown as "5000" then the label.
                    tv_product_separex_price.text = "${it.response.result?.commission} ${context?.getDynamicString(
                        R.string.msg_currency
                    )}"

                }
                is ApiResult.Error -> {
                    transparent_progress_layout_container.gone()
                }
                is ApiResult.Loading -> {
                    transparent_progress_layout_container.makeVisible()
                }

                else -> {}
            }
        })
    }

    private fun observeSubmitState() {

        viewModel.submitState?.observe(this, Observer {
            when (it) {
                is ApiResult.Success -> {

                    transparent_progress_layout_container.gone()

                    (activity as MainActivity).popToFragment(
                        (activity as MainActivity).fragNavController.currentStackIndex,
                        ChatMessageFragment().javaClass.name
                    )


                }
                is ApiResult.Error -> {
                    transparent_progress_layout_container.gone()
                }
                is ApiResult.Loading -> {
                    transparent_progress_layout_container.makeVisible()
                }

                else -> {}
            }
        })
    }

    private fun bindShipmentData() {

        with(viewModel) {
            // The non-null assertion throws if the fragment was not created through newInstance.
            shipmentData =
                arguments?.getParcelable<BShipmentData>("key_bundle_safe_payment_data")!!
            tv_product_name.text = shipmentData.title
            tv_product_price.text =
                "${shipmentData.price} ${context?.getDynamicString(R.string.msg_currency)}"
            tv_shipment_time.text =
                shipmentData.shippmentTime.second
            tv_shipment_type.text =
                shipmentData.shippmentType.second
            tv_description_safe_payment.text = shipmentData.ruleDescription

        }

    }

    override fun getTitleRes(): Int {
        return R.string.title_new_safe_payment
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_preview_safe_payment
    }
}
