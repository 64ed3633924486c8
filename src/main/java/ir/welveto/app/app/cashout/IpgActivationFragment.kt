/*
 * Shows a form for activating the IPG and sends it for review. resetShowcase creates the IBAN
 * field handler and wires the submit button and prefilled fields. It then registers two observers
 * and calls fetchIpgMine. The result of that fetch stores the IBAN info in the view model,
 * configures the IBAN field and fills the form from the server. Submitting validates the fields,
 * builds a BIpgActivation and passes it to the view model. The activation result opens the
 * returned URL and pops this screen. Both observers show the progress overlay while loading and
 * hide it on success or error.
 */
package ir.welveto.app.app.cashout

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.IbanFieldHandler
import ir.welveto.app.app.base.IbanFieldHandlerImpl
import ir.welveto.app.app.base.WebFragment
import ir.welveto.app.app.components.widgets.MyCheckBox
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.NoUnderlineSpan
import ir.welveto.app.helpers.ValidationType
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.helpers.validateField
import ir.welveto.app.models.JIban
import ir.welveto.app.models.JIpg
import ir.welveto.app.models.body.BIpgActivation
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toEnglishNum
import org.koin.android.ext.android.getKoin

class IpgActivationFragment : BaseFragment() {

    companion object {
        fun newInstance(): IpgActivationFragment {
            val args = Bundle()
            val fragment = IpgActivationFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Scoped to this fragment by ViewModelProviders.of(this), so selectedIban lives as long as
     * that view model does.
     */
    private val viewModel: IpgActivationViewModel by lazy { ViewModelProviders.of(this).get(IpgActivationViewModel::class.java) }
    /**
     * Null until resetShowcase runs, and every use goes through ?., so IBAN setup is skipped while
     * it is null.
     */
    private var binder: IbanFieldHandler? = null

    override fun getScreenNameRes(): Int =
        R.string.screen_ipg_activation

    override fun getTitleRes(): Int =
        R.string.title_ipg_activation

    override fun getLayoutId(): Int =
        R.layout.fragment_ipg_activiation

    /**
     * Left empty because all view setup runs in resetShowcase.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {}

    /**
     * The order matters. The binder must exist before the ipgMine result arrives, or
     * configureIbanField is skipped. Both observers are registered before the fetch starts, so
     * they receive its Loading and result states.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        binder = IbanFieldHandlerImpl(this)
        setupEmpty()
        setupSubmit()
        observeIpgMine()
        observeActivation()
        viewModel.fetchIpgMine()
    }

    private fun setupEmpty() {}

    private fun setupSubmit() {
        setupTermsText()

        // A click runs validation and a possible submit first, then hides the keyboard whether or
        // not validation passed.
        requireView().findViewById<MyMaterialButton>(R.id.btn_submit).setOnClickListener {
            submitActivation()
            view?.let { it.hideSoftInput() }
        }

        // Prefill mobile from current user and disable input
        requireView().findViewById<MyEditTextWithError>(R.id.et_mobile).disableInput()
        // The mobile field is disabled only for input, so it can still be filled here from code.
        prefillUserData()
    }

    /**
     * Fills fields from the session. If there is no current user or selected business, those
     * fields stay as they are. A null national code or address becomes an empty string.
     * fillIpgData later overwrites these values when the server returns a businessIPG.
     */
    private fun prefillUserData() {
        viewModel.userSession.currentUser?.let { user ->
            requireView().findViewById<MyEditTextWithError>(R.id.et_mobile).text = user.mobile
            requireView().findViewById<MyEditTextWithError>(R.id.et_national_code).text = user.nationalCode ?: ""
        }
        viewModel.userSession.selectedBusiness?.let { business ->
            requireView().findViewById<MyEditTextWithError>(R.id.et_address).text = business.address ?: ""
        }
    }

    /**
     * Builds one string and makes only its second part clickable. If part 1 plus its trailing
     * space is 7 characters and part 2 is 5, the span covers 7 to 12.
     */
    private fun setupTermsText() {
        val termsPart1 = getLocalizedString(R.string.ipg_activation_msg_accept_terms) + " "
        val termsPart2 = getLocalizedString(R.string.ipg_activation_act_display_terms)
        val fullText = termsPart1 + termsPart2

        val spannable = SpannableString(fullText)
        spannable.setSpan(
            object : NoUnderlineSpan() {
                override fun onClick(widget: View) {
                    // Opens the terms page in a WebFragment pushed on top of this screen.
                    push(WebFragment.newInstance("https://app.example/terms"))
                }

                override fun updateDrawState(ds: android.text.TextPaint) {
                    // Underline is set after the superclass has updated the paint, so the link
                    // stays underlined.
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                }
            },
            termsPart1.length,
            termsPart1.length + termsPart2.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        requireView().findViewById<TextView>(R.id.tv_accept_terms).apply {
            text = spannable
            // Without LinkMovementMethod, taps on the clickable span would not reach onClick.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Checks run in order and stop at the first failure. First, all nine fields must be non-blank.
     * Then the terms box must be checked. Last, the email must pass EMAIL validation. Only the
     * email check shows an inline error; the other failures show a toast.
     */
    private fun validateInputs(): Boolean {
        val emptyFields = requireView().findViewById<MyEditTextWithError>(R.id.et_email).editText.text.isNullOrBlank() ||
                requireView().findViewById<MyEditTextWithError>(R.id.et_name).editText.text.isNullOrBlank() ||
                requireView().findViewById<MyEditTextWithError>(R.id.et_last_name).editText.text.isNullOrBlank() ||
                requireView().findViewById<MyEditTextWithError>(R.id.et_mobile).editText.text.isNullOrBlank() ||
                requireView().findViewById<MyEditTextWithError>(R.id.et_national_code).editText.text.isNullOrBlank() ||
                requireView().findViewById<MyEditTextWithError>(R.id.et_iban).editText.text.isNullOrBlank() ||
                requireView().findViewById<MyEditTextWithError>(R.id.et_address).editText.text.isNullOrBlank() ||
                requireView().findViewById<MyEditTextWithError>(R.id.et_postal_code).editText.text.isNullOrBlank() ||
                requireView().findViewById<MyEditTextWithError>(R.id.et_phone).editText.text.isNullOrBlank()

        if (emptyFields) {
            showToast(getLocalizedString(R.string.err_empty_input))
            return false
        }

        if (!requireView().findViewById<MyCheckBox>(R.id.cb_accept_terms).isChecked) {
            showToast(getLocalizedString(R.string.ipg_activation_err_accept_terms))
            return false
        }

        if (!validateField(requireView().findViewById<MyEditTextWithError>(R.id.et_email), type = ValidationType.EMAIL)) {
            requireView().findViewById<MyEditTextWithError>(R.id.et_email).setErrorText(getLocalizedString(R.string.ipg_activation_err_invalid_email))
            requireView().findViewById<MyEditTextWithError>(R.id.et_email).setErrorVisibility(true)
            return false
        } else {
            // Clears an email error left from an earlier failed attempt.
            requireView().findViewById<MyEditTextWithError>(R.id.et_email).setErrorVisibility(false)
        }

        return true
    }

    /**
     * Reads the current field texts. National code, phone, postal code and IBAN pass through
     * toEnglishNum; name, email and address are sent as typed.
     */
    private fun buildActivationBody(): BIpgActivation {
        return BIpgActivation(
            address = requireView().findViewById<MyEditTextWithError>(R.id.et_address).text,
            email = requireView().findViewById<MyEditTextWithError>(R.id.et_email).text,
            firstName = requireView().findViewById<MyEditTextWithError>(R.id.et_name).text,
            lastName = requireView().findViewById<MyEditTextWithError>(R.id.et_last_name).text,
            nationalCode = requireView().findViewById<MyEditTextWithError>(R.id.et_national_code).text.toEnglishNum(),
            phoneNumber = requireView().findViewById<MyEditTextWithError>(R.id.et_phone).text.toEnglishNum(),
            postalCode = requireView().findViewById<MyEditTextWithError>(R.id.et_postal_code).text.toEnglishNum(),
            iban = resolveIban().toEnglishNum()
        )
    }

    /**
     * If the stored IBAN has freezeSymbol true and a non-blank ibanSymbol, the symbol is prefixed
     * to the typed text. With symbol "X" and typed "123" the result is "X123". Otherwise the typed
     * text is used alone.
     */
    private fun resolveIban(): String {
        return if (viewModel.selectedIban?.freezeSymbol == true && !viewModel.selectedIban?.ibanSymbol.isNullOrBlank()) {
            viewModel.selectedIban!!.ibanSymbol + requireView().findViewById<MyEditTextWithError>(R.id.et_iban).text
        } else {
            requireView().findViewById<MyEditTextWithError>(R.id.et_iban).text
        }
    }

    private fun submitActivation() {
        // Nothing is sent unless validateInputs returns true.
        if (validateInputs()) {
            viewModel.submitActivation(buildActivationBody())
        }
    }

    private fun observeActivation() {
        // Observed with the fragment as lifecycle owner, so updates only arrive while it is
        // active.
        viewModel.ipgRepository.ipgActivationLive.observe(this) { state ->
            when (state) {
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).makeVisible()
                }
                is ApiResult.Success -> {
                    // Navigate to URL returned from the API
                    val url = state.response.result?.url
                    // A blank or missing URL leaves the user on this screen, with only the overlay
                    // hidden.
                    if (!url.isNullOrBlank()) {
                        getKoin()
                            .get<DeepLinkHandler>()
                            .openUrl(activity as MainActivity, url)
                        // Pops this screen after handing the URL to DeepLinkHandler.
                        pop()
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
            }
        }
    }

    private fun observeIpgMine() {
        viewModel.ipgRepository.ipgMineLive.observe(this) { state ->
            when (state) {
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).makeVisible()
                }
                is ApiResult.Success -> {
                    // A Success with a null result changes no fields and only hides the overlay.
                    state.response.result?.let { data ->
                        viewModel.selectedIban = data.iban
                        // Configures the IBAN field before fillIpgData runs, so updateIbanText
                        // works on an already configured field.
                        data.iban?.let { ibanInfo ->
                            binder?.configureIbanField(
                                ibanInfo = ibanInfo,
                                ibanView = requireView().findViewById(R.id.et_iban),
                                ibanFreezedSymbolView = requireView().findViewById(R.id.tv_iban_freezed_symbol)
                            )
                        }
                        data.businessIPG?.let { ipg ->
                            fillIpgData(ipg, data.iban)
                        }
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
            }
        }
    }

    /**
     * Overwrites the session prefills with server values. The IBAN text is set only when the
     * server sent a non-blank IBAN and IBAN info is present.
     */
    private fun fillIpgData(ipg: JIpg, iban: JIban?) {
        requireView().findViewById<MyEditTextWithError>(R.id.et_email).text = ipg.email
        requireView().findViewById<MyEditTextWithError>(R.id.et_name).text = ipg.firstName
        requireView().findViewById<MyEditTextWithError>(R.id.et_last_name).text = ipg.lastName
        requireView().findViewById<MyEditTextWithError>(R.id.et_mobile).text = ipg.mobile
        requireView().findViewById<MyEditTextWithError>(R.id.et_national_code).text = ipg.nationalCode
        requireView().findViewById<MyEditTextWithError>(R.id.et_address).text = ipg.address
        requireView().findViewById<MyEditTextWithError>(R.id.et_postal_code).text = ipg.postalCode
        requireView().findViewById<MyEditTextWithError>(R.id.et_phone).text = ipg.phoneNumber
        if (!ipg.iban.isNullOrBlank() && iban != null) {
            binder?.updateIbanText(
                ibanInfo = iban!!,
                iban = ipg.iban!!,
                ibanView = requireView().findViewById(R.id.et_iban),
                ibanFreezedSymbolView = requireView().findViewById(R.id.tv_iban_freezed_symbol)
            )
        }

        // Lock the form for these statuses
        if (ipg.status in arrayOf(2, 1)) {
            // Only direct children of cvg_input_container that are MyEditTextWithError are
            // disabled; et_iban gets its own call.
            requireView().findViewById<LinearLayout>(R.id.cvg_input_container).children
                .filterIsInstance<MyEditTextWithError>()
                .forEach { it.disableInput() }
            requireView().findViewById<MyEditTextWithError>(R.id.et_iban).disableInput()
            // Hiding the checkbox and button means a locked form cannot be submitted.
            requireView().findViewById<MyCheckBox>(R.id.cb_accept_terms).gone()
            requireView().findViewById<MyMaterialButton>(R.id.btn_submit).gone()
        }
        // Requires the fragment to be attached. The status box stays hidden when the string is
        // blank.
        val statusString = ipg.getStatusString(context!!)
        if (statusString.isNotBlank()) {
            requireView().findViewById<RelativeLayout>(R.id.cvg_status).makeVisible()
            requireView().findViewById<TextView>(R.id.tv_status).text = statusString
        }
        // The description view is shown only for a non-blank review description.
        if (!ipg.reviewDescription.isNullOrBlank()) {
            requireView().findViewById<MyTextView>(R.id.tv_status_description).makeVisible()
            requireView().findViewById<TextView>(R.id.tv_status_description).text = ipg.reviewDescription
        }
        
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        // No event types are handled here beyond what the base class does.
        when (event.type) {

            else -> {}
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
