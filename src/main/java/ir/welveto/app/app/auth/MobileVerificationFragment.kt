/*
 * Drives mobile-number verification: the user confirms a number, receives a code by SMS or voice
 * call, and a five-character code typed into pinView (or delivered by broadcast) is sent for
 * verification. resetShowcase copies two argument flags into the view model, wires the input
 * listeners and then observes three LiveData results, each of which hides the progress overlay
 * that the request methods show. A two-minute CountDownTimer runs after every resend or call
 * request; when it finishes, the voice-call button replaces the countdown. A successful login
 * saves the session and routes either inside MainActivity or by starting it.
 */
package ir.welveto.app.app.auth

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.account.auth.AuthViewModel
import ir.welveto.app.app.businessregister.ProfileFragment
import ir.welveto.app.app.editbusiness.EditProfileFragment
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.ToastHelper
import ir.welveto.app.helpers.validateEditText
import ir.welveto.app.util.displaySoftInput
import ir.welveto.app.util.fromMobileServerFormat
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMobileServerFormat
import ir.welveto.app.util.toPersianNum
import kotlinx.android.synthetic.main.fragment_mobile_verification.*
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel

class MobileVerificationFragment : BaseFragment() {
    /**
     * Created at most once by setupMobileInput, restarted from full length by showCountdown, and
     * cancelled in onDestroy.
     */
    private var countDownTimer: CountDownTimer? = null
    private val viewModel: AuthViewModel by viewModel()
    /**
     * Checked by the say-code click handler before requestCall; its setter is private to this
     * class.
     */
    var isSayCodeEnabled = true
        private set

    private fun setupMobileInput() {
        // createCountdown also starts the timer, so this null check keeps a repeated resetShowcase
        // from creating a second, overlapping timer.
        if (countDownTimer == null)
            createCountdown()

        // Prefills the field from the stored token, converted back from the server format that the
        // accept action stores.
        mobile_number_edit_text.setText(viewModel.appPreferences.token?.fromMobileServerFormat())
        mobile_number_edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Exactly 11 characters counts as a complete number and shows the accept action;
                // any other length shows the clear action instead.
                if (p0.toString().length == 11) {
                    mobile_number_action_clear_text.visibility = View.GONE
                    mobile_number_action_text.visibility = View.VISIBLE
                    mobile_number_action_text.text = getLocalizedString(R.string.act_accept)
                } else {
                    mobile_number_action_clear_text.visibility = View.VISIBLE
                    mobile_number_action_text.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        mobile_number_action_text.setOnClickListener {
            // needsProfile works as a toggle: when true the field is editable and the action
            // confirms; when false the field is locked and the action offers editing.
            if (viewModel.needsProfile) {
                if (validateEditText(mobile_number_edit_text)) {
                    viewModel.needsProfile = false
                    mobile_number_edit_text.isEnabled = false
                    mobile_number_action_text.text = getLocalizedString(R.string.act_edit)
                    // The token must be stored before requestMobileCode, because that method only
                    // sends a request when the token is non-empty.
                    viewModel.appPreferences.token = mobile_number_edit_text.text.toString().toMobileServerFormat()
                    requestMobileCode()
                } else showToastRes(R.string.err_invalid_mobile)
            } else {
                // Switching back to editing unlocks the field and opens the keyboard but sends no
                // request.
                viewModel.needsProfile = true
                mobile_number_edit_text.isEnabled = true
                mobile_number_edit_text.displaySoftInput()
                mobile_number_action_text.text = getLocalizedString(R.string.act_accept)
            }
        }

        mobile_number_action_clear_text.setOnClickListener {
            mobile_number_edit_text.setText("")
        }

        say_code_button.setOnClickListener {
            if (isSayCodeEnabled)
                requestCall()
        }

        pinView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Submits automatically once five characters are present, including text set by
                // the broadcast receiver.
                if (p0.toString().length == 5) {
                    submitCode(p0.toString())
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Any change clears the red line and error text left by a previous failed
                // verification.
                pinView.setLineColor(ContextCompat.getColor(context!!, R.color.border_grayLight))
                invalid_code_text.visibility = View.GONE
            }
        })
    }

    private fun observeLogin() {
        viewModel.loginLiveData.observe(this, Observer {
            transparent_progress_layout_container.visibility = View.GONE
            // Only a response with a non-null user counts as success; the token is then asserted
            // non-null, and the user's first business (or null) is passed alongside the session's
            // business.
            if (it?.result?.session?.user != null) {
                viewModel.saveSession(it.result?.session?.token!!,
                        it.result?.session?.user!!,
                        it.result?.session?.user?.businesses?.firstOrNull(),
                        it.result?.session?.business)
                EventBusPoster.updateNewsBadges()
                // forceUpdate comes from the "bundle_key_is_login" argument and suppresses the
                // success toast.
                if (!viewModel.forceUpdate) {
                    showToastRes(R.string.register_msg_submit_success)
                }
                // With codeSent set, appHelper's paging fields are reset, businessCreated is
                // posted and the account is marked confirmed; both branches end in navigateToMain.
                if (viewModel.codeSent) {
                    appHelper.available = false
                    appHelper.pageSize = 4
                    EventBusPoster.businessCreated()
                    viewModel.appPreferences.confirmed = true
                    navigateToMain()
                } else {
                    EventBusPoster.updateBottomNavigation()
                    navigateToMain()
                }
            } else {
                // On failure the overlay is already hidden; the pin line turns red until the next
                // keystroke resets it.
                pinView.setLineColor(ContextCompat.getColor(context!!, R.color.border_red))
                invalid_code_text.visibility = View.VISIBLE
            }
        })
    }

    private fun observeResend() {
        viewModel.knockLiveData.observe(this, Observer {
            transparent_progress_layout_container.gone()
            if (it != null) {
                showCountdown()
                showToast(getLocalizedString(R.string.mob_verification_msg_sent_again))
                // Besides the fixed message, the code returned in the response is passed to
                // ToastHelper.
                get<ToastHelper>().showToast(it.result?.code)
            }
        })
    }

    private fun observeSayCode() {
        // genericLiveData is nullable; when it is null no observer is attached and voice-call
        // results are not handled here.
        viewModel.genericLiveData?.observe(this, Observer {
            transparent_progress_layout_container.gone()
            if (it != null) {
                showCountdown()
                showToastRes(R.string.mob_verification_msg_success_say_code)
            }
        })
    }

    private fun navigateToMain() {
        view?.hideSoftInput()
        // Inside MainActivity, a business with a non-empty name logs a LOGIN event carrying the
        // stored mobile token (empty if null), pops to root and opens ProfileFragment; otherwise
        // EditProfileFragment is pushed with true.
        if (activity is MainActivity) {
            if (appHelper.business?.name?.isNotEmpty() == true) {
                val contentMap = hashMapOf(getString(R.string.key_event_mobile) to (viewModel.appPreferences.token ?: ""))
                EventTracker(fragmentContext!!).trackEvent(EventTracker.EventType.LOGIN, contentMap)
                EventBusPoster.popToRoot()
                (activity as MainActivity).pushFragment(ProfileFragment())
            } else
                push(EditProfileFragment.Factory.newInstance(true))
        } else {
            // Outside MainActivity, CLEAR_TOP with SINGLE_TOP brings an existing MainActivity
            // instance to the front instead of stacking a new one.
            val intent = Intent(activity, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
            activity?.startActivity(intent)
        }
    }

    private fun requestMobileCode() {
        if (!viewModel.appPreferences.token.isNullOrEmpty()) {
            transparent_progress_layout_container.visibility = View.VISIBLE
            // The overlay stays visible until the knockLiveData observer receives the result.
            viewModel.resendCode()
        }
    }

    private fun showCountdown() {
        say_code_button.gone()
        title_time_remained.makeVisible()
        timer_text.makeVisible()
        timer_text.setTextColor(ContextCompat.getColor(context!!, R.color.text_black_white))
        // Cancelling before start restarts the full 120 seconds even if a countdown is still
        // running.
        countDownTimer?.cancel()
        countDownTimer?.start()
    }

    private fun requestCall() {
        if (!viewModel.appPreferences.token.isNullOrEmpty()) {
            transparent_progress_layout_container.visibility = View.VISIBLE
            // The result arrives through genericLiveData, whose observer restarts the countdown.
            viewModel.requestCodeCall()
        }
    }

    // Two-minute countdown; when it ends the "say code" button is offered instead
    private fun createCountdown() {
        // 120000 ms total with a tick every 1000 ms, so the display counts down from about 02:00.
        countDownTimer = object : CountDownTimer(120000, 1000) {
            override fun onFinish() {
                // onFinish can fire after the view is gone, so view access is wrapped and any
                // exception is printed rather than thrown.
                try {
                    timer_text?.let {
                        it.text = "00:00".toPersianNum()
                    }
                    timer_text.setTextColor(ContextCompat.getColor(context!!, R.color.text_red))
                    title_time_remained.gone()
                    timer_text.gone()
                    say_code_button.makeVisible()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onTick(p0: Long) {
                // Example: p0 = 75000 gives minute 1 and second 15, shown as "01:15"; p0 = 9000
                // gives minute 0 and second 9, padded to "00:09".
                val minute = (p0 / 60000).toInt()
                val second = (p0 % 60000 / 1000).toInt()
                timer_text?.let {
                    val time = "0$minute:${if (second > 9) "" else "0"}$second"
                    it.text = time.toPersianNum()
                }
            }

        }.start()
    }

    private fun submitCode(code: String) {
        transparent_progress_layout_container.visibility = View.VISIBLE
        // The loginLiveData observer hides the overlay once verification returns.
        viewModel.verifyCode(code)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops tick and finish callbacks once the fragment is destroyed.
        countDownTimer?.cancel()
    }

    /**
     * The action string has to match the one the sender broadcasts, or smsReceiver never fires.
     */
    private val receiverFilter = IntentFilter("action_verification_code_received")

    // Fills the pin view with a code delivered by broadcast
    private val smsReceiver = VerificationCodeReceiver {
        pinView?.setText(it)
    }

    override fun onPause() {
        super.onPause()
        // Paired with registration in onResume, so the receiver is active only while the fragment
        // is resumed.
        activity?.unregisterReceiver(smsReceiver)
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            it.registerReceiver(smsReceiver, receiverFilter, android.content.Context.RECEIVER_NOT_EXPORTED)
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // Missing arguments default to false; these flags are set before the observers are
        // attached because the login observer reads both.
        viewModel.codeSent = arguments?.getBoolean("bundle_key_boolean", false) ?: false
        viewModel.forceUpdate = arguments?.getBoolean("bundle_key_is_login", false) ?: false
        // Listeners are wired before the observers so that results arriving on attach find the
        // views already set up.
        setupMobileInput()
        observeLogin()
        observeResend()
        observeSayCode()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Focusing the pin view lets the user type the code straight away.
        pinView.requestFocus()
    }

    override fun getLayoutId(): Int = R.layout.fragment_mobile_verification

    override fun getTitleRes(): Int = R.string.title_mobile_verification

    /**
     * Resizing keeps the inputs above the soft keyboard.
     */
    override fun getSoftInputMode(): Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
