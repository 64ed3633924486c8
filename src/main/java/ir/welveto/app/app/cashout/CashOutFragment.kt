/*
 * Lets the user request a cash-out of an amount typed into the et_amount field. initViews is left
 * empty. All wiring runs from resetShowcase: it attaches the IBAN field handler, sets the submit
 * listener and starts observing the repository's anyLive. On submit the amount is checked for
 * blankness, converted with toEnglishNum and handed to the view model. The observer then drives
 * the transparent progress overlay and closes the screen on success.
 */
package ir.welveto.app.app.cashout

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.IbanFieldHandlerImpl
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toEnglishNum

class CashOutFragment : BaseFragment() {
    /**
     * Built on first access and scoped to this fragment through ViewModelProviders.of(this). The
     * fragment observes the repository that this view model exposes.
     */
    val viewModel:CashOutViewModel by lazy {
        ViewModelProviders.of(this).get(CashOutViewModel::class.java)
    }
    override fun getScreenNameRes() = R.string.screen_ipg_cash_out
    override fun getTitleRes() = R.string.title_ipg_cash_out

    companion object Factory {
        /**
         * The arguments bundle is attached but stays empty, so the screen takes no input from its
         * caller.
         */
        fun newInstance(): CashOutFragment {
            val args = Bundle()

            val fragment = CashOutFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun getLayoutId() = R.layout.fragment_ipg_cashout

    override fun initViews(view: View, savedInstanceState: Bundle?) {

    }

    /**
     * The soft keyboard is hidden after onSubmit returns, whether or not validation passed.
     */
    private fun setupSubmitButton() {
        requireView().findViewById<MyMaterialButton>(ResourceIds.btn_submit).setOnClickListener {
            onSubmit()
            view?.hideSoftInput()
        }
    }

    /**
     * Blank covers both empty and whitespace-only text, so "  " fails. A valid entry hides any
     * error left over from an earlier failed attempt.
     */
    private fun validateAmount(): Boolean {
        if(requireView().findViewById<MyEditTextWithError>(ResourceIds.et_amount).text.isBlank()){

            requireView().findViewById<MyEditTextWithError>(ResourceIds.et_amount).setErrorText(getLocalizedString(R.string.err_empty_input))
            requireView().findViewById<MyEditTextWithError>(ResourceIds.et_amount).setErrorVisibility(true)
            return false
        }else{
            requireView().findViewById<MyEditTextWithError>(ResourceIds.et_amount).setErrorVisibility(false)
        }
        return true

    }


    /**
     * The observer is bound to this fragment's lifecycle. On Success the toast is shown and the
     * screen popped before the overlay is hidden. Error only hides the overlay and shows no
     * message here.
     */
    private fun observeCashOut() {
        viewModel.repository.anyLive.observe(this, Observer {
            when(it){
                is ApiResult.Success -> {
                   showToast(getLocalizedString(R.string.ipg_cash_out_msg_success))
                    pop()

                    requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
                }
                is ApiResult.Loading -> {
                 requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).makeVisible()
                }
            }
        })
    }

    /**
     * Only blankness is checked, so the converted text reaches the view model as a string without
     * being parsed as a number.
     */
    private fun onSubmit() {
        if (validateAmount()) {
            viewModel.requestCashOut(requireView().findViewById<MyEditTextWithError>(ResourceIds.et_amount).text.toEnglishNum())
        }
    }


    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        event.type
    }

    /**
     * The steps run in this order: IBAN handler, initExtras (which is empty), submit listener,
     * then the observer.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        IbanFieldHandlerImpl(this)
        initExtras()
        setupSubmitButton()
        observeCashOut()

    }

    private fun initExtras() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
