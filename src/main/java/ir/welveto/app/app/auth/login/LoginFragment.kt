/*
 * Collects a mobile number, asks the server for a login code and moves to the code-verification
 * screen once a response arrives. A tap on the login button and the keyboard's Go action both lead
 * to validateAndSubmit, which checks the number, shows a progress overlay, calls
 * LoginViewModel.requestCode and starts the SMS retriever. The knock response comes back through
 * the view model's LiveData to observeKnockResult. That observer hides the overlay, shows a toast,
 * stores the number in the application dictionary and pushes the verification screen. The view
 * model's canRequest flag links the two halves.
 */
package ir.welveto.app.app.auth.login

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessregister.ProfileFragment
import ir.welveto.app.app.auth.MobileVerificationFragment
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.ToastHelper
import ir.welveto.app.helpers.ValidationType
import ir.welveto.app.helpers.validateText
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.invisible
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMobileServerFormat
import ir.welveto.app.viewmodel.AppRepository

import org.koin.android.ext.android.get

class LoginFragment : BaseFragment(), BaseFragment.BackHandler {

    lateinit var viewModel: LoginViewModel

    companion object {
        private const val BUNDLE_KEY_IS_FROM_SPLASH_SCREEN = "bundle_key_is_from_splash"

        /**
         * The flag decides whether navigation is hidden; see getNavigationMode.
         */
        fun newInstance(isFromSplashScreen: Boolean): LoginFragment {
            val fragment = LoginFragment()
            val bundle = Bundle()
            bundle.putBoolean(BUNDLE_KEY_IS_FROM_SPLASH_SCREEN, isFromSplashScreen)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getScreenNameRes() = R.string.screen_knock

    override fun getTitleRes() = R.string.title_login

    override fun getLayoutId() = R.layout.fragment_login_user

    /**
     * Opened from the splash screen, the navigation is GONE; otherwise it is VISIBLE.
     */
    override fun getNavigationMode(): Int =
        if (isFromSplash) View.GONE else View.VISIBLE

    /**
     * The view model must exist before observeKnockResult reads its LiveData, so setupViewModel
     * runs first.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val button = view!!.findViewById<MyIconTextView>(ResourceIds.simple_nav_bar_back_text)
        button.invisible()
        // The back handler is registered only when appHelper reports it is available; otherwise
        // back presses are left to the base class.
        if (appHelper.available) {
            this.setBackHandler(this)
            this.setupBackKeyListener()
        }
        setupViewModel()
        setupListeners()
        observeKnockResult()
    }

    private fun setupListeners() {
        view!!.findViewById<MyMaterialButton>(ResourceIds.btn_login).setOnClickListener { validateAndSubmit() }
        view!!.findViewById<MyEditTextWithError>(ResourceIds.et_mobile).setImeAction(EditorInfo.IME_ACTION_GO)
        view!!.findViewById<MyEditTextWithError>(ResourceIds.et_mobile).setImeActionListener { validateAndSubmit() }
    }

    /**
     * Is false when the fragment has no arguments, for example when it was created without
     * newInstance.
     */
    private val isFromSplash: Boolean
        get() {
            val bundle = this.arguments
            return bundle?.getBoolean(BUNDLE_KEY_IS_FROM_SPLASH_SCREEN, false) ?: false
        }

    private fun setupViewModel() {
        // The factory builds the view model from the host Application; a fragment with no activity
        // fails here on the null assertion.
        viewModel = ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return LoginViewModel(activity?.application!!) as T
            }
        }).get(LoginViewModel::class.java)
    }

    /**
     * The order matters: requestCode clears canRequest before any response can arrive, which the
     * observer relies on. An invalid number returns early, leaving the overlay hidden and sending
     * no request.
     */
    private fun validateAndSubmit() {
        if (!validatePhone()) return
        val view = this.view
        if (view != null) view.hideSoftInput()

        val transparentProgressBarLayout =
            view!!.findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)
        transparentProgressBarLayout.makeVisible()

        // The number is converted to the server's format before it is sent; the same conversion is
        // used when it is saved.
        viewModel.requestCode(view!!.findViewById<MyEditTextWithError>(ResourceIds.et_mobile).text.toMobileServerFormat())

        startSmsRetriever()
    }

    /**
     * The observer is bound to the fragment's lifecycle, so it stops receiving updates once the
     * fragment is destroyed.
     */
    private fun observeKnockResult() {
        val liveData = viewModel.knockLiveData
        liveData?.observe(this, object : Observer<JResponse<JKnock>> {
            override fun onChanged(response: JResponse<JKnock>?) {
                val transparentProgressBarLayout =
                    view!!.findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)
                // The overlay is hidden for every delivered value, including ones the guard below
                // then ignores.
                transparentProgressBarLayout.visibility = View.GONE
                // canRequest is true unless requestCode has run and no response has been handled
                // since. A value the LiveData already holds when observation starts is therefore
                // ignored, and so is any later value that arrives with no request pending.
                if (viewModel.canRequest) return
                viewModel.canRequest = true
                val toastHelper = this@LoginFragment.get<ToastHelper>()
                // The toast is given the response's result code, which is null when the response
                // or its result is null.
                toastHelper.showToast(response?.result?.code)
                if (response != null) {
                    // The mobile number is stored as the dictionary token;
                    // AuthViewModel.resendCode knocks again with that value.
                    saveMobileToDictionary()
                    showVerificationScreen()
                }
            }
        })
    }

    private fun showVerificationScreen() {
        // The verification screen is pushed with its login flag set to true.
        val fragment = MobileVerificationFragment()
        val bundle = Bundle()
        bundle.putBoolean("bundle_key_is_login", true)
        fragment.arguments = bundle
        push(fragment)
    }

    private fun startSmsRetriever() {
        val client = SmsRetriever.getClient(context!!)
        val task = client.startSmsRetriever()
        task.addOnSuccessListener(SuccessListener)
        task.addOnFailureListener(FailureListener)
    }

    // The outcome of starting the SMS retriever is ignored.
    private object SuccessListener : OnSuccessListener<Void> {
        override fun onSuccess(v: Void?) {}
    }

    private object FailureListener : OnFailureListener {
        override fun onFailure(it: Exception) {}
    }

    private fun saveMobileToDictionary() {
        val app = this.activity?.application as MyApplication
        // The number is read again from the field when the response arrives, not taken from the
        // request.
        app.dictionary.token = view!!.findViewById<MyEditTextWithError>(ResourceIds.et_mobile).text.toMobileServerFormat()
    }

    /**
     * Validates the trimmed text of the field. On failure it focuses the field, shows its error
     * and returns false; on success it clears any error shown earlier.
     */
    private fun validateField(
        editText: MyEditTextWithError,
        minLength: Int? = null,
        validationType: ValidationType? = null
    ): Boolean {
        if (!validateText(editText.trim, minLength, validationType = validationType)) {
            editText.requestFocus()
            editText.setErrorVisibility(true)
            return false
        } else {
            editText.setErrorVisibility(false)
        }

        return true
    }

    private fun validatePhone(): Boolean {
        val editText = view!!.findViewById<MyEditTextWithError>(ResourceIds.et_mobile)
        return validateField(editText, null, ValidationType.PHONE)
    }

    override fun onStart() {
        super.onStart()
        // A logged-in user hosted by MainActivity gets ProfileFragment pushed on top of this
        // screen, unless a link already pushed another screen over it.
        if (get<AppRepository>().isUserLoggedIn && (this.activity as? MainActivity)?.fragNavController?.currentFrag === this) {
            val fragment = ProfileFragment()
            (this.activity as MainActivity).pushFragment(fragment)
        }
    }

    /**
     * Returns true for every back press, whatever the screen's state.
     */
    override fun handleBackPress(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
