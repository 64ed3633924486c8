/*
 * Drives a business registration form that works in two modes, chosen by the "bundle_key_boolean"
 * argument and kept in the view model as the submitted flag. In submitted mode the mobile and
 * alias fields are hidden, a nav bar is shown, and submitting calls createBusiness and watches
 * businessLiveData. In the other mode submitting sends a knock with mobile and alias, watches
 * knockLiveData, and then opens mobile verification. Form state is spread across the view model's
 * sessionStore, the application's dictionary and the parent RegisterMainFragment. Location, tags
 * and region address arrive through LiveData observers registered in resetShowcase.
 */
package ir.welveto.app.app.business.register

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.components.MyFragmentActivity
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessfield.ServiceSelectionFragment
import ir.welveto.app.app.scenarios.location.LocationSelectActivity
import ir.welveto.app.app.businessregister.BusinessRegisterViewModel
import ir.welveto.app.app.auth.MobileVerificationFragment
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.SimpleTextWatcher
import ir.welveto.app.helpers.ToastHelper
import ir.welveto.app.helpers.ValidationType
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.helpers.validateField
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.response.JResRegionAddress
import ir.welveto.app.util.fromMobileServerFormat
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.cityRegionLabel
import ir.welveto.app.util.toMobileServerFormat
import kotlinx.android.synthetic.main.fragment_register_business.*
import org.koin.android.ext.android.get

class RegisterBusinessFragment : BaseFragment() {

    /**
     * Scoped to this fragment, so the submitted flag and LiveData survive configuration changes
     * but are not shared with other fragments.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(BusinessRegisterViewModel::class.java)
    }

    /**
     * Returns null when the fragment is not hosted inside a RegisterMainFragment, so every caller
     * uses a safe call and then does nothing.
     */
    private fun findMainFragment (): RegisterMainFragment? {
        return parentFragment as? RegisterMainFragment
    }

    override fun getLayoutId() = R.layout.fragment_register_business

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)

        when (event.type) {

            // add category
            MessageType.UPDATE_BUSINESS_FIELD -> {
                // The sticky event is removed before reloading so it is not delivered again on the
                // next subscription. The close-icon string is passed so each reloaded tag carries
                // a remove icon.
                removeSticky(event)
                viewModel.loadTags(getLocalizedString(R.string.icon_close_circle_fill))
            }
            else -> {}
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
        baseActivity.setResultListener(resultListener)

        // detect new business mode
        if (arguments != null) {
            // The flag is stored before the observer choice below, because isSubmitted decides
            // which result stream is watched.
            viewModel.setSubmitted(arguments!!.getBoolean("bundle_key_boolean", false))
        }

        if (viewModel.isSubmitted()) {
            observeNewBusiness()
        } else {
            // Only one of the two result streams is observed, so a knock result is never handled
            // in submitted mode, and a created business is never handled in the other mode.
            observeKnockResult()
        }

        observeTags()

        observeRegionAddress()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setupViews()
    }

    private fun setupEditMode() {
        simple_nav_bar_layout_container.visibility = View.VISIBLE
        // set user mobile
        val userMobile = viewModel.sessionStore.user?.mobile?.fromMobileServerFormat() ?: ""
        et_mobile.setText(userMobile)
        // The mobile stays filled while hidden because checkFormFields still runs PHONE validation
        // on it in this mode. An empty string is used when there is no user or mobile.
        et_mobile.editText.isEnabled = false
        et_mobile.gone()
        et_alias.gone()
        simple_nav_bar_title_text.text = getLocalizedString(R.string.title_add_business)
        btn_submit.text = getLocalizedString(R.string.create_business_action_submit)
    }

    private fun setupViews() {
        // setup location input
        with (et_location) {
            // TYPE_NULL plus no click or focus keeps the keyboard closed. Taps are caught by
            // location_view instead.
            editText.inputType = InputType.TYPE_NULL
            editText.isClickable = false
            editText.isFocusable = false
            // attach listener on bounds view
            location_view.setOnClickListener {
                view?.hideSoftInput()
                LocationSelectActivity.start(activity!!,
                    twoStepSelection = false,
                    city = viewModel.sessionStore.locationData?.city,
                    region = viewModel.sessionStore.locationData?.region,
                    latLng = viewModel.sessionStore.locationData?.latLng) { locationData: LocationData? ->
                    if (locationData != null) {
                        // After a non-null pick, the order matters. The location is stored first,
                        // then the label is shown, then loadRegionAddress runs, and its result
                        // fills the address in observeRegionAddress. A null result (picker
                        // cancelled) changes nothing.
                        viewModel.sessionStore.location = locationData
                        // UI
                        et_location.editText.setText(cityRegionLabel(locationData))
                        // fetch the address of the selected location
                        viewModel.loadRegionAddress()
                        // request focus on address field
                        et_address.editText.requestFocus()
                    }
                }
            }
        }

        et_business_name.setImeAction(EditorInfo.IME_ACTION_NEXT)

        et_address.editText.setSingleLine(false)
        et_address.editText.setMaxLines(3)
        // set ime options next action (field)
        with (et_address) {
            setImeAction(EditorInfo.IME_ACTION_NEXT)
            // Pressing Next on the last text field jumps straight to the service picker instead of
            // moving focus.
            setImeActionListener {
                openFieldPicker()
            }
        }
        // setup hint link
        tv_field.setHintTextColor(ContextCompat.getColor(context!!, R.color.text_blue))
        field_view.setOnClickListener {
            openFieldPicker()
        }

        // submit
        btn_submit.setOnClickListener {
            // Input is copied into sessionStore.registration only after validation passes, and
            // before either request is sent.
            if (checkFormFields()) {
                saveInputToViewModel()
                if (viewModel.isSubmitted()) {
                    showLoadingAndCreateBusiness()
                } else {
                    registerBusiness()
                }
            }
        }

        // nav bar is only shown in submitted mode
        simple_nav_bar_layout_container.visibility = View.GONE
        if (viewModel.isSubmitted()) {
            setupEditMode()
        }


        // save to main data
        et_mobile.editText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(etMobile: Editable?) {
                super.afterTextChanged(etMobile)
                findMainFragment()?.mobile = etMobile.toString()
            }
        })
        et_alias.editText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(etAlias: Editable?) {
                super.afterTextChanged(etAlias)
                findMainFragment()?.alias = etAlias.toString()
            }
        })
    }

    private fun showLoadingAndCreateBusiness() {
        transparent_progress_layout_container.visibility = View.VISIBLE
        viewModel.createBusiness()
    }

    private fun registerBusiness() {
        transparent_progress_layout_container.visibility = View.VISIBLE
        // The mobile is converted to server format, but the alias text is sent as typed.
        viewModel.sendKnock(et_mobile.text.toMobileServerFormat(), et_alias.text)
    }

    private fun observeNewBusiness() {
        // Fires with null too; the progress overlay is hidden in both cases, but the success path
        // runs only for a non-null business.
        viewModel.businessLiveData?.observe(this, Observer<JBusiness> { pair ->
            transparent_progress_layout_container.visibility = View.GONE
            if (pair != null) {
                Toast.makeText(context,
                    getLocalizedString(R.string.create_business_msg_create_success),
                    Toast.LENGTH_LONG).show()

                // send business create event
                appContext!!.let {
                    EventTracker(it).trackEvent(EventTracker.EventType.BUSINESS_CREATE,
                        mapOf(getString(R.string.key_event_user_id) to (viewModel.settingsRepository.currentUser?.id ?: "")))
                }

                // save new region
                viewModel.saveUserRegion()
                // stop observe
                viewModel.businessLiveData?.removeObservers(this)
                // finish flow
                pop()
                // Observers are removed before pop so a later emission cannot repeat the toast,
                // event and navigation. The next step gets the new id, or "" when the id is null.
                push(BusinessSecondStepFragment.newInstance(pair.id ?: ""))
            }
        })
    }

    private fun observeRegionAddress() {
        viewModel.locationRepository?.regionAddressLiveData?.observe(this, Observer<ApiResult<JResRegionAddress>> { result ->
            when (result) {
                is ApiResult.Loading -> {

                }

                is ApiResult.Success -> {
                    // Fills the address only when the field is blank, so a typed address such as
                    // "Street 5" is never replaced by the looked-up one.
                    if (et_address?.editText?.text.isNullOrBlank()) {
                        et_address?.editText?.setText(result.response.result?.address.orEmpty())
                    }
                }

                is ApiResult.Error -> {

                }
            }
        })
    }

    private fun observeKnockResult() {
        viewModel.knockLiveData?.observe(this, Observer<JResponse<JKnock>?> { resKnock ->
            transparent_progress_layout_container.visibility = View.GONE
            // The toast is shown even when the response is null, with a null code. Region saving
            // and navigation happen only for a non-null response.
            get<ToastHelper>().showToast(resKnock?.result?.code)
            if (resKnock != null) {
                // save new region
                viewModel.saveUserRegion()
                navigateToRegisterSuccessScreen()
            }
        })
    }

    private fun observeTags () {
        viewModel.tagsLiveData?.observe(this, Observer { tags ->
            tagView.updateTags(items = tags, selectable = false, singleChoice = true, tagViewColor = TagViewColorData(), animate = false) { tag ->
                viewModel.removeService(tag)
                viewModel.loadTags(getLocalizedString(R.string.icon_close_circle_fill))
            }
        })
    }


    private fun navigateToRegisterSuccessScreen() {
        push(MobileVerificationFragment().apply {
            this.arguments = Bundle().apply {
                // True here tells MobileVerificationFragment it was opened from this registration
                // flow.
                putBoolean("bundle_key_boolean", true)
            }
        })
    }

    private fun openFieldPicker() {
        val fragment = ServiceSelectionFragment().apply {
            this.arguments = Bundle().apply {
                // Runs inside the Bundle builder, so the view model is prepared before the picker
                // fragment exists.
                viewModel.prepareServiceSelection()
                // Tells the picker which screen to return to: this fragment in submitted mode,
                // otherwise the RegisterMainFragment that hosts it.
                putString("bundle_key_rate_previous_frag_complete_name", if (viewModel.isSubmitted()) RegisterBusinessFragment::class.java.name else RegisterMainFragment::class.java.name)
                putBoolean("bundle_key_boolean", viewModel.isSubmitted())
            }
        }

        // A null or non-MyFragmentActivity host falls back to push.
        activity.let {
            if (it is MyFragmentActivity) {
                it.replaceFragment(fragment)
            } else {
                push(fragment)
            }
        }
    }

    private fun saveInputToViewModel() {
        (activity?.application as MyApplication).dictionary.saveMobile(et_mobile.text.toMobileServerFormat())

        // Only an exactly empty code becomes null. A code of a single space is kept as " ".
        val referCode = et_business_refer_code.text.toString().let {
            if (it.isEmpty()) return@let null
            return@let it
        }

        viewModel.sessionStore.registration = viewModel.buildRegisterRequest(
            et_business_name.text,
            address = et_address.text,
            referCode = referCode)
    }

    private fun checkFormFields(): Boolean {
        // The mix of && and the infix and is deliberate. A failing name check stops at once. The
        // middle group uses and, so every field in it is checked and shows its own error. The
        // business-field toast is reached only when all of them pass. For example, with a bad
        // alias and a bad mobile, both errors appear, and checkBusinessFields is skipped.
        return validateEditText(et_business_name, type = ValidationType.NAME) &&
                ((if (viewModel.isSubmitted()) true else checkAliasField()) and
                validateEditText(et_mobile, type = ValidationType.PHONE) and
                validateEditText(et_business_name, 3) and
                checkLocationSelected()) &&
                checkBusinessFields()
    }

    /**
     * Reads selected fields from the application dictionary, not from the view model tags. An
     * empty or null list fails and, if asked, shows a toast.
     */
    fun checkBusinessFields(showError: Boolean = true):Boolean {
        if ((activity?.application as MyApplication).dictionary.businessFields.isNullOrEmpty()) {
            if (showError) {
                showToast(getLocalizedString(R.string.register_err_business_field))
            }
            return false
        }
        return true
    }


    private fun checkAliasField(): Boolean {
        // Both checks always run, so a short alias shows its error even when the length check
        // already failed.
        return validateEditText(et_alias, 3) and
                validateEditText(et_alias, type = ValidationType.NAME)
    }

    override fun getTitleRes(): Int = if (viewModel.isSubmitted()) R.string.screen_new_business else R.string.screen_register_business

    override fun getSoftInputMode(): Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    override fun setUserVisibleHint(isVisible: Boolean) {
        super.setUserVisibleHint(isVisible)

        if (isVisible) {
            // Only non-blank values overwrite the fields. Each setText fires the watchers above,
            // which write the same value back to the parent.
            findMainFragment()?.let {
                val mobile = it.mobile
                val alias = it.alias

                if (!mobile.isNullOrBlank()) {
                    et_mobile.editText.setText(mobile)
                }

                if (!alias.isNullOrBlank()) {
                    et_alias.editText.setText(alias)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun validateEditText(editTextWithError: MyEditTextWithError, minimumLength: Int? = null, type: ValidationType? = null, showError: Boolean = true): Boolean {
        // Validates the trimmed text. On failure it takes focus, and the error is shown only when
        // showError is true. Success always hides the error.
        val result = editTextWithError.trim.validateField(minimumLength, type = type)

        if (!result) {
            editTextWithError.requestFocus()
            editTextWithError.setErrorVisibility(showError)
            return false
        }

        editTextWithError.setErrorVisibility(false)
        return true
    }


    fun checkLocationSelected(showError: Boolean = true):Boolean {
        // Checks locationData in the application dictionary, not sessionStore.location written by
        // the picker above, and sets the error text before showing it.
        if ((activity?.application as MyApplication).dictionary.locationData == null) {
            et_location.setErrorText(getLocalizedString(R.string.register_err_select_location_data))
            et_location.setErrorVisibility(showError)

            return false
        }

        et_location.setErrorVisibility(false)

        return true
    }

    companion object {

        /**
         * Held in the companion object, so it is shared by all instances. The listener from the
         * last newInstance or setResultListener call is the one resetShowcase hands to the
         * activity.
         */
        private var resultListener: ((BaseFragment) -> Unit)? = null

        fun setResultListener(listener: ((BaseFragment) -> Unit)?) {
            resultListener = listener
        }

        /**
         * Passing a null listener clears any listener set for an earlier instance.
         */
        fun newInstance (isSubmitted: Boolean, l: ((BaseFragment) -> Unit)? = null) : RegisterBusinessFragment {
            return RegisterBusinessFragment().apply {
                setResultListener(l)
                val extras = Bundle()
                extras.putBoolean("bundle_key_boolean", isSubmitted)
                this.arguments = extras
            }
        }
    }
}
