/*
 * Runs a withdrawal form that collects a name, national code, amount and IBAN and sends them
 * through CashOutViewModel. resetShowcase sets up the listeners and the three repository LiveData
 * observers, then calls viewModel.reload(). The prepare result is stored in viewModel.cashOut, and
 * getIbanInput, fillIbanFields, saveWalletIban and validateInputs all read it. Submitting first
 * fetches an alert, and accepting that alert sends the cash-out request. A successful response
 * stores or clears the saved IBAN, updates the cached balance and shows a closing dialog.
 */
package ir.welveto.app.app.bankcard

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.scrollToBottom
import ir.welveto.app.util.setMaxLength
import ir.welveto.app.util.toEnglishNum
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.ValidationType
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.helpers.validateText
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResAlertDialog
import ir.welveto.app.models.response.JResPrepareCashOut
import ir.welveto.app.models.view.Icon
import kotlinx.android.synthetic.main.fragment_cash_out.*
import org.koin.android.ext.android.get

class CashOutFragment : BaseFragment() {
    /**
     * Created lazily with this fragment as the owner, so it lasts as long as the fragment's
     * ViewModelStore.
     */
    val viewModel: CashOutViewModel by lazy {
        ViewModelProviders.of(this).get(CashOutViewModel::class.java)
    }

    override fun getTitleRes(): Int =
        R.string.title_cash_out

    override fun getScreenNameRes(): Int =
        R.string.screen_cash_out

    override fun getLayoutId(): Int =
        R.layout.fragment_cash_out

    /**
     * Left empty because all wiring happens in resetShowcase.
     */
    override fun initViews(view: View, bundle: Bundle?) {

    }

    // Removes the IBAN symbol from the start of the value when it begins with it
    private fun trimIbanPrefix(iban: String, symbol: String): String {
        var result = iban
        // take returns the whole string when it is shorter than the symbol, so a short value never
        // matches. For example, "IR123" with symbol "IR" becomes "123".
        if (symbol == result.take(symbol.length)) {
            result = result.removeRange(0, symbol.length)
        }
        return result
    }

    /**
     * Shown after every successful cash-out response. It cannot be cancelled, so the positive
     * button, which dismisses it and calls pop(), is the only way out.
     */
    private fun showCashOutMessageDialog() {
        val builder = ThemedDialog.Builder(activity!!)
        val icon = Icon(
            getLocalizedString(R.string.icon_info),
            ContextCompat.getColor(appContext!!, R.color.background_green)
        )
        builder.setIcon(icon)
        builder.setTitle(getLocalizedString(R.string.cash_out_msg_confirm_dialog_title))
        builder.setMessageText(getLocalizedString(R.string.cash_out_msg_confirm_dialog_description))
        builder.setPositiveButton(getLocalizedString(R.string.act_dialog_positive)) { dialog, _ ->
            dialog.dismiss()
            pop()
        }
        builder.setCancelable(false)
        val alertDialog = builder.create()
        if (appContext != null && alertDialog != null) alertDialog.show()
    }

    /**
     * Shows the server-supplied title and message, using empty text when either is null. Accept
     * runs validation again and only sends the cash-out when it passes. The arguments go in the
     * same order as in the submit button's fetchCashOutAlert call.
     */
    private fun showAlertDialog(alertData: JResAlertDialog) {
        val builder = ThemedDialog.Builder(activity!!)
        val icon = Icon(
            getLocalizedString(R.string.icon_info),
            ContextCompat.getColor(appContext!!, R.color.background_blue)
        )
        builder.setIcon(icon)
        builder.setTitle(alertData.title ?: "")
        builder.setMessageText(alertData.message ?: "")
        builder.setPositiveButton(getLocalizedString(R.string.act_accept)) { dialog, _ ->
            if (validateInputs())
                viewModel.requestCashOut(
                    this.et_national_code.text.toEnglishNum(),
                    this.et_name.text,
                    this.et_amount.text.toEnglishNum(),
                    getIbanInput().toEnglishNum()
                )
            dialog.dismiss()
        }
        builder.setNegativeButton(getLocalizedString(R.string.act_cancel)) { dialog, _ -> dialog.dismiss() }
        builder.setCancelable(false)
        val alertDialog = builder.create()
        if (appContext != null && alertDialog != null) alertDialog.show()
    }

    /**
     * With a frozen symbol, the field holds only the part after it, so the symbol is added back.
     * For example, symbol "IR" and field "123" give "IR123".
     */
    private fun getIbanInput(): String =
        if (viewModel.cashOut?.freezeSymbol == true && viewModel.cashOut?.ibanSymbol.isNullOrBlank().not())
            "${viewModel.cashOut!!.ibanSymbol}${et_iban.text}"
        else
            et_iban.text

    private fun observeCashOutResult() {
        viewModel.repository.cashOutLiveData.observe(this) {
            when (it) {
                is ApiResult.Loading -> transparent_progress_layout_container.makeVisible()
                is ApiResult.Success -> {
                    // A null result still closes the progress overlay and shows the dialog, but
                    // the IBAN is not saved and the balance is not changed.
                    val cashOutResult = it.response.result
                    if (cashOutResult != null) {
                        // This must run before the dialog can pop the fragment, because it reads
                        // the IBAN field and the checkbox.
                        saveWalletIban()
                        // Replaces the cached user's balance with the remaining balance the server
                        // returned.
                        viewModel.repository.currentUser?.balance = cashOutResult.remainBalance
                        transparent_progress_layout_container.gone()
                        showCashOutMessageDialog()
                    } else {
                        transparent_progress_layout_container.gone()
                        showCashOutMessageDialog()
                    }
                }
                is ApiResult.Error -> transparent_progress_layout_container.gone()
            }
        }
    }

    private fun observePrepareCashOut() {
        viewModel.repository.prepareCashOutLiveData.observe(this) {
            when (it) {
                is ApiResult.Loading -> transparent_progress_layout_container.makeVisible()
                is ApiResult.Success -> {
                    if (it.response.result != null) {
                        // Stored before the next two calls because fillIbanFields reads
                        // viewModel.cashOut, not the result passed in.
                        viewModel.cashOut = it.response.result
                        applyPrepareCashOut(it.response.result!!)
                        fillIbanFields()
                    }
                    transparent_progress_layout_container.gone()
                }
                is ApiResult.Error -> transparent_progress_layout_container.gone()
            }
        }
    }

    private fun fillIbanFields() {
        // When the symbol is frozen, the label shows it, so the field prefix is empty. Otherwise
        // the field starts with the symbol itself.
        val iban = if (viewModel.cashOut?.freezeSymbol == true)
            ""
        else
            viewModel.cashOut?.ibanSymbol

        val userIban =
            get<MySharedPref>().userWalletIBAN?.takeIf { it.isNotBlank() }
        if (userIban.isNullOrBlank()) {
            et_iban.editText.setText(iban ?: "")
        } else {
            val ibanTrimmed = if (viewModel.cashOut?.ibanSymbol.isNullOrBlank())
                // Any leading symbol is removed from the stored IBAN before the prefix is added,
                // so it is never doubled. For example, unfrozen symbol "IR" and stored "IR123"
                // give "IR123", and frozen gives "123".
                userIban else trimIbanPrefix(userIban, viewModel.cashOut!!.ibanSymbol!!)
            et_iban.editText.setText("${iban ?: ""}$ibanTrimmed")
            // The box starts checked because a saved IBAN exists.
            cb_store_data.isChecked = true
        }
    }

    private fun observeAlertDialog() {
        viewModel.repository.alertDialogLiveData.observe(this) {
            when (it) {
                is ApiResult.Loading -> transparent_progress_layout_container.makeVisible()
                is ApiResult.Success -> {
                    if (it.response.result != null)
                        // A null result only hides the overlay, and no dialog appears.
                        showAlertDialog(it.response.result!!)
                    transparent_progress_layout_container.gone()
                }
                is ApiResult.Error -> transparent_progress_layout_container.gone()
            }
        }
    }

    private fun saveWalletIban() {
        var ibanDataToSave = et_iban.editText.text.toString()
        // The symbol is removed before storing so fillIbanFields can add it back in either frozen
        // mode.
        if (viewModel.cashOut?.ibanSymbol.isNullOrBlank().not())
            ibanDataToSave = ibanDataToSave.run {
                trimIbanPrefix(this, viewModel.cashOut!!.ibanSymbol!!)
            }
        // An unchecked box sets the stored IBAN to null, clearing any earlier value.
        get<MySharedPref>().userWalletIBAN =
            if (cb_store_data.isChecked) ibanDataToSave else null
    }

    @SuppressLint("SetTextI18n")
    private fun applyPrepareCashOut(cashOutResult: JResPrepareCashOut) {
        if (!cashOutResult.ibanCharAccept)
            // Limits the IBAN field to digits when the server does not accept letters.
            et_iban.editText.keyListener = DigitsKeyListener.getInstance("0123456789")
        // Puts the symbol in a separate label next to the field, so the user types only the rest.
        if (cashOutResult.freezeSymbol == true && cashOutResult.ibanSymbol.isNullOrBlank().not()) {
            tv_iban_freezed_symbol.text = cashOutResult.ibanSymbol
            tv_iban_freezed_symbol.makeVisible()
            et_iban.editText.gravity = Gravity.LEFT
        }
    }

    private fun validateField(
        editText: MyEditTextWithError,
        minLength: Int? = null,
        type: ValidationType? = null
    ): Boolean {
        // Validates the field's trimmed text against the given minimum length and validation type.
        val nameValidation = editText.trim.validateText(minLength = minLength, type = type)
        // On failure, focus moves to this field and its error is shown. On success, its error is
        // hidden.
        return if (!nameValidation) {
            editText.requestFocus()
            editText.setErrorVisibility(true)
            false
        } else {
            editText.setErrorVisibility(false)
            true
        }
    }

    private fun validateInputs(): Boolean {
        // Any blank field stops validation here with a single toast, and no field-level error is
        // shown.
        if (et_name.text.isNullOrBlank() ||
            et_national_code.text.isNullOrBlank() ||
            et_amount.text.isNullOrBlank() ||
            et_iban.text.isNullOrBlank()
        ) {
            showToast(getLocalizedString(R.string.err_empty_input))
            return false
        }
        // The && chain stops at the first failing check, so only that field gets focus and an
        // error. The amount range has cashOut's minAmount as its lower bound and no upper bound,
        // and both ends are null when cashOut is null.
        return validateField(et_name, 3, null) &&
                validateField(et_name, null, ValidationType.NAME) &&
                validateField(et_national_code, 1, ValidationType.NUMERIC) &&
                validateField(et_amount, 1, ValidationType.NUMERIC) &&
                et_amount.validateText(range = viewModel.cashOut?.minAmount to null)
    }

    fun setupListeners() {
        btn_submit.setOnClickListener {
            view?.hideSoftInput()
            if (validateInputs())
                // Only a valid form fetches the alert. The cash-out itself is requested from that
                // alert's accept button.
                viewModel.fetchCashOutAlert(
                    this.et_national_code.text.toEnglishNum(),
                    this.et_name.text,
                    this.et_amount.text.toEnglishNum(),
                    getIbanInput().toEnglishNum()
                )
        }
        et_national_code.editText.setMaxLength(20)
        // The IBAN field's limit of 34 characters does not count a frozen symbol, which is added
        // later in getIbanInput.
        et_iban.editText.setMaxLength(34)
        et_amount.editText.setMaxLength(15)
        et_amount.doSeparateDigitWithComma = true
        // After a touch, the scroll view moves to the bottom 500 ms later. Returning false lets
        // the normal touch handling go on, and the safe call covers a view that is gone by the
        // time the delay ends.
        et_iban.editText.setOnTouchListener { _, _ ->
            android.os.Handler().postDelayed({ scroll_view?.scrollToBottom() }, 500)
            false
        }
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        // No event type is handled beyond what the superclass does.
        when (event.type) {
            else -> {
            }
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // The listeners and observers are set up before viewModel.reload(), so the LiveData
        // updates that follow reach the observers.
        setupListeners()
        observePrepareCashOut()
        observeAlertDialog()
        observeCashOutResult()
        viewModel.reload()
    }

}
