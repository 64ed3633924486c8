/*
 * Shows a form where the user enters an alias, a card number and a national code and accepts the
 * terms, then registers the card through SafePaymentViewModel. Each text watcher writes a validity
 * flag into the view model and re-evaluates the submit button, which is enabled only when all
 * three flags are true and the checkbox is checked. resetShowcase reads the dialog id and terms
 * link from the arguments and starts observing the result stream. On success, the entered values
 * are saved as the active safe payment and NewSafePaymentFragment is pushed with the dialog id,
 * while a previously saved payment pre-fills the form.
 */
package ir.welveto.app.app.safepayment

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.WebFragment
import ir.welveto.app.app.safepayment.create.NewSafePaymentFragment
import ir.welveto.app.helpers.NoUnderlineSpan
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.removeSeparator
import ir.welveto.app.util.setSafeOnClickListener

import kotlinx.android.synthetic.main.fragment_start_safe_payment.*

class SafePaymentFragment : BaseFragment() {

    // Created on first access and scoped to this fragment, so the validity flags, dialog id and
    // terms link are shared by all callbacks below.
    private val viewModel by lazy {
        ViewModelProviders.of(this)
            .get(SafePaymentViewModel::class.java)
    }

    override fun getTitleRes(): Int = R.string.title_start_safe_payment
    override fun getScreenNameRes(): Int = R.string.screen_start_safe_payment
    override fun getLayoutId(): Int = R.layout.fragment_start_safe_payment

    // Matches the blue given to the navigation bar container in initViews.
    override fun getStatusBarColor(): Int {
        return ContextCompat.getColor(context!!, R.color.background_blue)
    }

    override fun resetShowcase() {
        super.resetShowcase()
        observeProgress()

        // These keys must match the ones written in newInstance; without arguments both values
        // stay null, the terms link does nothing and the success branch's dialogId!! throws.
        viewModel.dialogId = arguments?.getString("key_bundle_dialog_id")
        viewModel.safePaymentTerms =
            arguments?.getString("key_bundle_safe_payment_term")
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        simple_nav_bar_layout_container
            .setBackgroundColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.background_blue
                )
            )
        // Numeric keyboard only; the later removeSeparator('-') calls strip any dashes in the
        // field's text before the length check and the submission.
        et_safe_payment_credit_card
            .editText
            .inputType = InputType.TYPE_CLASS_NUMBER

        setupRuleText()
        setupInputWatchers()
        // Runs after the watchers and the checkbox listener are attached, so setting the saved
        // values fires them and recomputes the flags and button state; called earlier, a
        // pre-filled form would keep every flag false and the button disabled.
        fillSavedPayment()

        btn_safe_payment.setSafeOnClickListener {
            // The card number is sent without '-' separators; the outcome arrives through
            // resultLiveData, handled in observeProgress.
            viewModel.submitPayment(
                et_safe_payment_alias.text.toString(),
                et_safe_payment_credit_card.text.toString().removeSeparator('-'),
                et_safe_payment_national_code.text.toString()
            )
        }
    }

    // Example: alias "abc", a 16-digit card and national code "123" with the checkbox unchecked
    // give a disabled gray button; checking the box enables it and tints it blue.
    private fun updateSubmitButton() {
        if (viewModel.aliasValid && viewModel.cardNumberValid && viewModel.nationalCodeValid && cb_safe_payment.isChecked) {
            btn_safe_payment.isEnabled = true
            btn_safe_payment.backgroundTintList =
                ColorStateList.valueOf(getColor(R.color.background_blue))
        }
        else {
            btn_safe_payment.isEnabled = false
            btn_safe_payment.backgroundTintList =
                ColorStateList.valueOf(getColor(R.color.background_gray))
        }
    }


    // Joins rule_1, rule_2 and rule_3 with single spaces; example: "A", "B", "C" give "A B C",
    // specSafe is " B ", found at index 1, so spans cover 1 until 4, including both spaces.
    private fun setupRuleText() {
        val safePaymentMsg =
            StringBuilder()
                .append("${getLocalizedString(R.string.safe_payment_msg_rule_1)} ")
                .append("${getLocalizedString(R.string.safe_payment_msg_rule_2)} ")
                .append("${getLocalizedString(R.string.safe_payment_msg_rule_3)}")
                .toString()
        val spannableSafe = SpannableString(safePaymentMsg)

        val specSafe = " ${getLocalizedString(R.string.safe_payment_msg_rule_2)} "

        // Without LinkMovementMethod the clickable span below would not receive taps.
        tv_safe_purchase_rule.movementMethod = LinkMovementMethod.getInstance()

        spannableSafe.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    context!!,
                    R.color.text_blue
                )
            ),
            spannableSafe.indexOf(specSafe), specSafe.length + spannableSafe.indexOf(specSafe), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableSafe.setSpan(
            UnderlineSpan(),
            spannableSafe.indexOf(specSafe), specSafe.length + spannableSafe.indexOf(specSafe), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Tapping the highlighted rule_2 text opens the terms in a WebFragment only when a
        // non-empty terms value was passed in.
        spannableSafe.setSpan(
            object : NoUnderlineSpan() {
                override fun onClick(view: View) {
                    if (!viewModel.safePaymentTerms.isNullOrEmpty()) {
                        push(WebFragment.newInstance(viewModel.safePaymentTerms!!),true)
                    }
                }
            },
            spannableSafe.indexOf(specSafe), specSafe.length + spannableSafe.indexOf(specSafe), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tv_safe_purchase_rule.setText(spannableSafe, TextView.BufferType.SPANNABLE)
    }

    private fun observeProgress() {
        // Observed with the fragment as lifecycle owner; when the repository exposes no live data,
        // nothing is observed and neither progress nor navigation happens.
        viewModel.resultLiveData?.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> {
                    transparent_progress_layout_container.makeVisible()
                }
                is ApiResult.Success<*> -> {
                    transparent_progress_layout_container.gone()

                    // Values are re-read from the fields when the success arrives, not captured at
                    // submit time, so edits made while loading are what get saved.
                    viewModel.saveSafePaymentActive(
                        et_safe_payment_alias.text.toString(),
                        et_safe_payment_credit_card.text.toString().removeSeparator('-'),
                        et_safe_payment_national_code.text.toString()
                    )

                    // Throws if the fragment was created without a dialog id argument.
                    push(NewSafePaymentFragment.newInstance(viewModel.dialogId!!))

                }
                is ApiResult.Error -> {
                    transparent_progress_layout_container.gone()
                }
            }
        })
    }

    private fun fillSavedPayment() {
        // Only a stored entry pre-fills the form; the checkbox is ticked too, since that entry was
        // saved after a successful submission.
        viewModel.getActiveSafePayment()?.let {
            et_safe_payment_national_code.setText(it.nationalCode)
            et_safe_payment_alias.setText(it.alias)
            et_safe_payment_credit_card.setText(it.cardNumber)
            cb_safe_payment.isChecked = true
        }
    }

    fun setupInputWatchers() {
        et_safe_payment_credit_card.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Valid only with exactly 16 characters after removing dashes, e.g.
                // "1234-5678-9012-3456" gives 16.
                viewModel.cardNumberValid =
                    et_safe_payment_credit_card.text.toString().removeSeparator('-').length == 16

                updateSubmitButton()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        et_safe_payment_alias.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // At least three characters.
                viewModel.aliasValid = et_safe_payment_alias.text.length >= 3

                updateSubmitButton()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        et_safe_payment_national_code.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Between 1 and 20 characters inclusive; no digit or checksum test.
                viewModel.nationalCodeValid =
                    et_safe_payment_national_code.text.isNotEmpty() && et_safe_payment_national_code.text.length <= 20

                updateSubmitButton()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        // Toggling the terms checkbox re-evaluates the button the same way a text change does.
        cb_safe_payment.setOnCheckedChangeListener { _, _ ->
            updateSubmitButton()
        }
    }

    companion object {
        /**
         * Stores both values under the keys that resetShowcase reads back.
         */
        fun newInstance(
            dialogId: String, safePaymentTerms: String
        ): SafePaymentFragment {
            return SafePaymentFragment().apply {
                arguments = Bundle().apply {
                    putString("key_bundle_dialog_id", dialogId)
                    putString("key_bundle_safe_payment_term", safePaymentTerms)
                }
            }
        }
    }
}
