/*
 * Provides the user registration page inside the register pager. initViews creates the view model,
 * attaches listeners and starts observing the knock result. Submitting validates mobile and alias,
 * shows a progress overlay, clears the previous registration and sends a knock. The observer hides
 * the overlay and, for a handled response, shows a toast, requests a verification code and pushes
 * the verification screen. Text watchers copy mobile and alias into the parent
 * RegisterMainFragment, and setUserVisibleHint copies them back whenever the page is shown.
 */
package ir.welveto.app.app.business.register

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessregister.BusinessRegisterViewModel
import ir.welveto.app.app.auth.MobileVerificationFragment
import ir.welveto.app.helpers.SimpleTextWatcher
import ir.welveto.app.helpers.ToastHelper
import ir.welveto.app.helpers.ValidationType
import ir.welveto.app.helpers.validateField
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse
import ir.welveto.app.util.toMobileServerFormat
import kotlinx.android.synthetic.main.fragment_register_user.*
import org.koin.android.ext.android.get

class RegisterUserFragment : BaseFragment() {

    /**
     * Assigned in setupViewModel, which initViews calls before anything reads it.
     */
    lateinit var viewModel: BusinessRegisterViewModel

    /**
     * Null when this page is not hosted by RegisterMainFragment, in which case the values are not
     * shared.
     */
    private val registerMainFragment: RegisterMainFragment?
        get() = if (parentFragment is RegisterMainFragment) parentFragment as RegisterMainFragment
        else null

    override fun getLayoutId(): Int =
        R.layout.fragment_register_user

    override fun getScreenNameRes(): Int =
        R.string.screen_register

    override fun getSoftInputMode(): Int =
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    private fun setupListeners() {
        btn_submit.setOnClickListener { submitRegister() }
        et_mobile.editText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                s.toString().also { registerMainFragment?.mobile = it }
            }
        })

        et_alias.editText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                s.toString().also { registerMainFragment?.alias = it }
            }
        })
    }

    private fun setupViewModel() {
        // A custom factory is needed because the view model takes the application in its
        // constructor; the activity must be attached.
        viewModel = ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return BusinessRegisterViewModel(activity?.application!!) as T
            }
        })[BusinessRegisterViewModel::class.java]
    }

    private fun submitRegister() {
        if (validateInputs()) {
            transparent_progress_layout_container.visibility = View.VISIBLE
            viewModel.clearRegistration()
            // The mobile is converted to the server format, and the alias is sent as typed.
            viewModel.sendKnock(et_mobile.text.toMobileServerFormat(), et_alias.text)
        }
    }

    private fun observeRegisterResult() {
        // If knockLiveData is null, no observer is registered and the overlay shown by submit
        // stays visible.
        viewModel.knockLiveData?.observe(this, Observer<JResponse<JKnock>> {
            transparent_progress_layout_container.visibility = View.GONE
            // While the flag is true, an emission only hides the overlay; the first emission seen
            // with it false sets it, so the toast and navigation run only once until the flag is
            // cleared.
            if (viewModel.isFirstVisit) return@Observer
            viewModel.isFirstVisit = true
            // The toast is shown even for a null response, with a null code.
            get<ToastHelper>().showToast(it?.result?.code)
            if (it != null) {
                requestVerificationCode()
                openVerification()
            }
        })
    }

    private fun openVerification() {
        push(MobileVerificationFragment())
    }

    /**
     * Sends the same server-formatted number as the knock; the application must be a
     * MyApplication.
     */
    private fun requestVerificationCode() {
        (activity?.application as MyApplication).dictionary.sendMobile(et_mobile.text.toMobileServerFormat())
    }

    /**
     * A failing field takes focus and shows its error; a passing field has its error hidden.
     */
    private fun validateField(field: MyEditTextWithError, lengthLimit: Int? = null, validationType: ValidationType? = null): Boolean {
        if (!field.trim.validateField(lengthLimit = lengthLimit, validationType = validationType)) {
            field.requestFocus()
            field.setErrorVisibility(true)
            return false
        } else field.setErrorVisibility(false)
        return true
    }

    private fun validateInputs(): Boolean {
        // `and` evaluates every call, so each field's error state is updated. Because every
        // failing call requests focus, focus ends on the last invalid one; for example, if both
        // mobile and alias fail, the alias field gets focus. The alias is checked twice: once for
        // a length limit of 3 and once against the NAME rule.
        return validateField(et_mobile, validationType = ValidationType.PHONE) and
                validateField(et_alias, 3) and
                validateField(et_alias, validationType = ValidationType.NAME)
    }

    /**
     * Restores only values that are not blank, so an empty stored value leaves the field's current
     * text untouched.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser)
            if (registerMainFragment != null) {
                registerMainFragment!!.mobile.also {
                    if (!it.isNullOrBlank())
                        et_mobile.editText.setText(it)
                }
                registerMainFragment!!.alias.also {
                    if (!it.isNullOrBlank())
                        et_alias.editText.setText(it)
                }
            }
    }

    /**
     * The view model must exist before the listeners and the observer use it.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setupViewModel()
        setupListeners()
        observeRegisterResult()
    }
}
