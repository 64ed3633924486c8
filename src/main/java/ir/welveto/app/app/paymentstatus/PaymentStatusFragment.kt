/*
 * Shows the outcome of one payment, looked up by an id passed in the fragment arguments. initViews
 * asks the view model to load that payment, and resetShowcase subscribes to the resulting
 * LiveData. While the result is Loading the progress overlay is shown. On Success the overlay
 * hides, showSuccess or showFailure fills the status, type and amount views, and renderActions
 * adds one button per server action. On Error only the overlay is hidden. Each action button
 * closes this screen and then opens its URL through the deep-link handler.
 */
package ir.welveto.app.app.paymentstatus

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import io.github.florent37.shapeofview.shapes.CircleView
import com.google.android.material.button.MaterialButton
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JAction
import ir.welveto.app.models.JPaymentInfo
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin

class PaymentStatusFragment : BaseFragment() {

    /**
     * Created on first access and scoped to this fragment through ViewModelProviders, so the same
     * instance and its LiveData outlive configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(PaymentStatusViewModel::class.java)
    }

    /**
     * Existing children of cvg_payment_action are kept. The click loop below pairs child index i
     * with actions[i], so the container must hold only the buttons added here, in action order.
     */
    private fun renderActions(actions: List<JAction>?) {
        actions?.forEachIndexed { _, action ->
            MyMaterialButton(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                    topMargin = dpToPx(10)
                }
                rippleColor = ColorStateList.valueOf(Color.TRANSPARENT)
                // Colors arrive without the leading '#'. For example, backColor "1E88E5" becomes
                // "#1E88E5". Color.parseColor throws IllegalArgumentException on a malformed
                // value, including a null that is rendered as "#null".
                setBackgroundColor(Color.parseColor("#${action.backColor}"))

                cornerRadius = dpToPx(10)

                setTextColor(Color.parseColor("#${action.textColor}"))
                text = action.name
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                // The button is added inside apply, after all its styling is set.
                requireView().findViewById<LinearLayout>(ResourceIds.cvg_payment_action).addView(this)
            }
        }

        requireView().findViewById<LinearLayout>(ResourceIds.cvg_payment_action).apply {
            // The listener reads actions[i] only at click time. An index past the end of the list
            // would throw there, not here.
            for (i in 0 until childCount) {
                (getChildAt(i) as? MaterialButton)?.setSafeOnClickListener {
                    // The screen is popped first, and the deep link opens 100 ms later inside
                    // the activity's lifecycleScope, as the popped screen's scope is cancelled.
                    val activity = requireActivity() as MainActivity
                    pop()
                    activity.lifecycleScope.launch {
                        delay(100)
                        // A null or empty url only closes the screen; nothing is opened.
                        actions?.get(i)?.url?.takeUnless { it.isNullOrEmpty() }?.let { url ->
                            val deepLinkHandler = getKoin().get<DeepLinkHandler>()
                            deepLinkHandler.openUrl(
                                activity,
                                url
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the payment as failed with the close icon and red colors. It hides the payment id and
     * its label, and uses the failure wording for the amount title.
     */
    private fun showFailure(paymentInfo: JPaymentInfo) {
        requireView().findViewById<MyIconTextView>(ResourceIds.ic_payment_status).text =
            getString(R.string.icon_close)
        // Gives the status circle a 10 dp shadow. The same value is used in showSuccess.
        ViewCompat.setElevation(requireView().findViewById<CircleView>(ResourceIds.cvg_payment_status), dpToPx(10).toFloat())
        requireView().findViewById<MyIconTextView>(ResourceIds.ic_payment_status)
            .setBackgroundColor(
                getColor(
                    R.color.background_red
                )
            )
        requireView().findViewById<MyTextView>(ResourceIds.tv_payment_status).text =
            paymentInfo.title
        requireView().findViewById<MyTextView>(ResourceIds.tv_payment_status).setTextColor(
            getColor(
                R.color.background_red
            )
        )
        requireView().findViewById<MyTextView>(ResourceIds.tv_payment_id).gone()
        requireView().findViewById<MyTextView>(ResourceIds.labelPaymentId).gone()
        requireView().findViewById<MyTextView>(ResourceIds.tv_type_title).text =
            paymentInfo.typeTitle
        requireView().findViewById<MyTextView>(ResourceIds.tv_type_description).text =
            paymentInfo.typeDescription
        requireView().findViewById<MyTextView>(ResourceIds.tv_price_title).text =
            getString(R.string.msg_payment_amountTitle_fail)
        // A null amount leaves the price text null. Otherwise addCurrency formats it for the
        // current context.
        requireView().findViewById<MyTextView>(ResourceIds.tv_payment_price).text =
            paymentInfo.amount?.let { it.addCurrency(requireContext()) }
    }

    /**
     * Mirrors showFailure, but with the check icon, green colors and the success amount title. It
     * writes the hash into tv_payment_id. It never makes the id views visible, so they show only
     * if the layout leaves them visible.
     */
    private fun showSuccess(paymentInfo: JPaymentInfo) {

        requireView().findViewById<MyIconTextView>(ResourceIds.ic_payment_status).text =
            getString(R.string.icon_checked)

        ViewCompat.setElevation(requireView().findViewById<CircleView>(ResourceIds.cvg_payment_status), dpToPx(10).toFloat())
        requireView().findViewById<MyIconTextView>(ResourceIds.ic_payment_status)
            .setBackgroundColor(
                getColor(
                    R.color.background_green
                )
            )

        requireView().findViewById<MyTextView>(ResourceIds.tv_payment_status).text =
            paymentInfo.title
        requireView().findViewById<MyTextView>(ResourceIds.tv_payment_status).setTextColor(
            getColor(
                R.color.background_green
            )
        )

        requireView().findViewById<MyTextView>(ResourceIds.tv_payment_id).text =
            paymentInfo.hash
        requireView().findViewById<MyTextView>(ResourceIds.tv_type_title).text =
            paymentInfo.typeTitle
        requireView().findViewById<MyTextView>(ResourceIds.tv_type_description).text =
            paymentInfo.typeDescription
        requireView().findViewById<MyTextView>(ResourceIds.tv_price_title).text =
            getString(R.string.msg_payment_amountTitle_success)
        requireView().findViewById<MyTextView>(ResourceIds.tv_payment_price).text =
            paymentInfo.amount?.let { it.addCurrency(requireContext()) }
    }

    private fun observePaymentInfo() {
        // The fragment itself is the lifecycle owner, not its view. The observer therefore lives
        // as long as the fragment, and every requireView call assumes a view exists whenever a
        // value arrives.
        viewModel.paymentInfo.observe(
            this,
            Observer { result ->
                when (result) {
                    is ApiResult.Loading -> {
                        requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container).makeVisible()
                    }
                    is ApiResult.Success -> {
                        requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container).gone()
                        // The !! throws NullPointerException if a Success carries no result
                        // object.
                        val info = result.response.result!!
                        // A null success flag counts as failure, because only an explicit true
                        // selects showSuccess.
                        if (info.success == true) {
                            showSuccess(info)
                        } else {
                            showFailure(info)
                        }

                        // Runs after either branch, so failed payments get action buttons too.
                        renderActions(info.actions)

                    }
                    is ApiResult.Error -> {
                        // On error the status views keep whatever they showed before. No message
                        // is shown here.
                        requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container).gone()
                    }

                    else -> {}
                }
            })
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // Each call registers another observer on the same LiveData.
        observePaymentInfo()
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_payment_status
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_payment_status
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // The !! throws if the fragment was created without the id argument. newInstance is what
        // puts it there.
        viewModel.loadPayment(arguments?.getString(BUNDLE_KEY_PAYMENT_ID)!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {

        private const val BUNDLE_KEY_PAYMENT_ID = "bundle_key_payment_id"

        /**
         * Stores the id under BUNDLE_KEY_PAYMENT_ID, which is the key initViews reads back.
         */
        fun newInstance(paymentID: String): PaymentStatusFragment {
            return PaymentStatusFragment().apply {
                arguments = Bundle().apply {
                    putString(BUNDLE_KEY_PAYMENT_ID, paymentID)
                }
            }
        }
    }
}
