/*
 * Drives one form that creates a new post, or edits an existing one when an edit post id arrives
 * in the arguments. The form holds title, description, a media list, service with filters,
 * location, price or price option, inventory and delivery. resetShowcase builds the view models
 * and registers a different set of LiveData observers for each mode. A submit runs validateInputs,
 * then checkInventoryAndSubmit, then submitPost, which sends the create or edit request. Its
 * observer stores the post id and starts moveToNextMedia, which uploads or deletes media one at a
 * time, using viewModel.sentMediaFileIndex as a cursor advanced by the upload and removal
 * observers. State is shared with InventoryInfoFragment through the ownerKey-scoped
 * InventoryFilterViewModel and with PostDeliveryFragment through its static pendingDelivery, while
 * other screens answer through sticky event-bus messages and onActivityResult.
 */
package ir.welveto.app.app.createpost

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.EmptyViewModel
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.app.chat.auth.ChatAuthenticationFragment
import ir.welveto.app.app.chat.auth.target.ChatMainFragment
import ir.welveto.app.app.eventmap.ServiceSelectionFragment
import ir.welveto.app.app.scenarios.filter.FilterActivity
import ir.welveto.app.app.scenarios.filter.FilterHelper
import ir.welveto.app.app.home.HomeFragment
import ir.welveto.app.app.scenarios.location.LocationSelectActivity
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.app.events.media.CameraGalleryPicker
import ir.welveto.app.app.postdelivery.PostDeliveryFragment
import ir.welveto.app.app.fragmentmap.ShowcaseProvider
import ir.welveto.app.util.disable
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.enable
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.highlight
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setMaxLength
import ir.welveto.app.util.toCityRegionLabel
import ir.welveto.app.util.toEnglishNum
import ir.welveto.app.util.toLatLng
import ir.welveto.app.util.toStringOrNull
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.KeyboardVisibilityDetector
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.callbacks.ActionCallback
import ir.welveto.app.helpers.callbacks.NoOpActionCallback
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JInventoryFilter
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.JService
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.priceOptionTitle
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.models.view.Icon
import ir.welveto.app.models.view.MediaFile
import kotlinx.android.synthetic.main.activity_main.activity_main_container
import kotlinx.android.synthetic.main.fragment_create_post.*
import org.koin.android.ext.android.get

/**
 * Most methods branch on viewModel.isEditing(), which can only be trusted after resetShowcase has
 * passed getEditPostId() to the view model.
 */
class CreatePostFragment : BaseFragment() {

    /**
     * The adapter's mediaArray is the one list that validation, the media limit check and the
     * upload cursor all read. It is created once in setupMediaList, and later resetShowcase calls
     * keep the same instance and its contents.
     */
    private var mediaAdapter: MediaGridAdapter? = null
    /**
     * Remembers whether the price option tags are already on screen, so the scroll nudge in
     * setupPriceInput runs only on the first keyboard appearance after the tags were hidden.
     */
    private var priceOptionsVisible = false
    lateinit var viewModel: CreatePostViewModel
    /**
     * initViewModels reassigns this on every call, and each call yields a fresh instance, so code
     * must read it through this field instead of keeping an older reference.
     */
    lateinit var inventoryViewModel: InventoryFilterViewModel
    /**
     * The timestamp gives each fragment instance its own key in the activity-scoped ViewModel
     * store. InventoryInfoFragment receives the same key, so both share one InventoryFilterViewModel.
     */
    private val ownerKey = "AddInventoryViewModel" + System.currentTimeMillis()
    /**
     * Set from the edit response in observeEditResult and compared with JPost.STATUS_PUBLISHED.id
     * in showEditSuccess. It stays null until an edit succeeds, and resetForm sets it back to
     * null.
     */
    private var postStatus: Int? = null
    /**
     * Becomes true as soon as moveToNextMedia issues any upload or delete request. In
     * showEditSuccess, a published post with no such request gets the _no_approval message.
     */
    private var mediaRequestSent = false

    override fun getScreenNameRes(): Int = R.string.screen_new_post

    companion object {
        /**
         * getEditPostId reads back the same "bundle_key_edit_post_id" key. A fragment built with
         * the plain constructor, as onStart does, has no arguments, so getEditPostId returns null
         * and the screen runs in create mode.
         */
        fun newInstance(postIdToEdit: String): CreatePostFragment {
            val fragment = CreatePostFragment()
            val bundle = Bundle()
            bundle.putString("bundle_key_edit_post_id", postIdToEdit)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_create_post

    override fun getTitleRes(): Int = R.string.title_create_post

    override fun getNavigationMode(): Int = View.VISIBLE

    override fun getSoftInputMode(): Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    /**
     * The order matters here: the view models must exist and hold the edit id before any observer
     * is registered, because isEditing decides which observers are added. The CameraGalleryPicker
     * set as eventListener is what addMediaFile calls.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        eventListener = CameraGalleryPicker(this)
        initViewModels()
        viewModel.setEditPostId(getEditPostId())
        observeMediaUpload()
        observeFilters()
        observeInventoryToggle()
        // Both modes use the same viewModel.postResult() LiveData, but they read it differently.
        // In create mode observeSubmitResult treats it as the create response, while in edit mode
        // populateEditPost treats it as the fetched post. Only one of the two is ever registered.
        if (!viewModel.isEditing()) {
            observeSubmitResult()
            observeSubmission()
            observeFilterResult()
        } else {
            populateEditPost()
            observeFilterResult()
            observeLocation()
            observeEditResult()
            observeMediaRemoval()
            observeDelivery()
            setTitles(getLocalizedString(R.string.title_edit_post))
        }
        setupListeners()
        // This runs after setupListeners, so setupSubmitButton's click listener replaces the one
        // set there. fetchPost comes last, so the populateEditPost observer already exists when
        // the post arrives, and the overlay shown here stays until that observer hides it.
        if (viewModel.isEditing()) {
            setupSubmitButton()
            transparent_progress_layout_container.visibility = View.VISIBLE
            viewModel.fetchPost()
        }
    }

    /**
     * Initializes the ViewModels used by this fragment.
     */
    private fun initViewModels() {
        viewModel = ViewModelProviders.of(this).get(CreatePostViewModel::class.java)
        // Asking for EmptyViewModel under ownerKey first replaces whatever is stored under that
        // key in the activity's store, so the next line always gets a fresh InventoryFilterViewModel.
        // Calling this again, as resetForm does, therefore drops all earlier inventory state.
        ViewModelProviders.of(activity!!).get(ownerKey, EmptyViewModel::class.java)
        inventoryViewModel = ViewModelProviders.of(activity!!).get(ownerKey, InventoryFilterViewModel::class.java)
    }

    /**
     * Builds a ShowcaseController over the activity's main container. The cover is shown only in
     * create mode when the showcase has not yet been marked shown, and its callback starts
     * showShowcaseAfterDelay.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val layout = activity!!.activity_main_container
        val showcaseData = (activity as BaseActivity).buildTutorialParams()
        val showcaseController = app.showcase.ui.ShowcaseController(layout, showcaseData)
        val showcaseContext = appContext!!
        showcaseController.toggleCoverView(
            showcaseContext,
            ShowcaseProvider.ShowcaseScenario.CREATE_POST_FRAGMENT,
            !viewModel.isEditing() && !viewModel.isShowcaseShown()
        ) { showShowcaseAfterDelay() }
    }

    /**
     * Starts the create-post showcase after a short delay.
     */
    private fun showShowcaseAfterDelay() {
        view?.hideSoftInput()
        // The onShowcaseDisplayed callback stores the shown flag through setShowcaseShown(true),
        // so the check in initViews hides the cover on later visits.
        pendingAction = Runnable {
            displayShowcase(ShowcaseProvider.ShowcaseScenario.CREATE_POST_FRAGMENT, onShowcaseDisplayed = {
                viewModel.setShowcaseShown(true)
            })
        }
        // The runnable is kept in pendingAction and starts the showcase after 1000 ms.
        mainHandler.postDelayed(pendingAction!!, 1000L)
    }

    /**
     * Passes the current service and any existing filter data so FilterActivity opens with them.
     * The request code 8569 must match the branch in onActivityResult, or the returned filters are
     * ignored.
     */
    private fun openFilterScreen() {
        val intent = Intent(context, FilterActivity().javaClass)
        intent.putExtra("extra_selected_service", viewModel.selectedService())
        intent.putExtra("extra_range_type", FilterActivity.RangeType.SINGLE)
        intent.putExtra("extra_page_type", 0)
        intent.putExtra("extra_filter_data", viewModel.filterData())
        startActivityForResult(intent, 8569)
        activity?.overridePendingTransition(
            R.anim.slide_in,
            R.anim.slide_out)
    }

    /**
     * This runs on every start, and the checks go in order. A logged-out user is sent to the auth
     * screen with this class's canonical name, and the method stops there. A pending reset request
     * replaces this fragment with a fresh one. In create mode, on the active tab, an inactive
     * business gets CreatePostErrorFragment.
     */
    override fun onStart() {
        super.onStart()
        if (!viewModel.userManager().isLoggedIn()) {
            (activity as MainActivity).replaceFragment(
                ChatAuthenticationFragment.newInstance(
                    javaClass.canonicalName ?: ""
                )
            )
            return
        }
        if (appHelper.isCreatePostResetRequested()) {
            // The flag is cleared before replacing the fragment, so a later onStart that reads it
            // does not replace the screen again.
            appHelper.setCreatePostResetRequested(false)
            (activity as MainActivity).replaceFragment(CreatePostFragment())
        } else if (!viewModel.userManager().isBusinessActive() && (activity as MainActivity).isActiveTab() && getEditPostId().isNullOrBlank()) {
            (activity as MainActivity).replaceFragment(CreatePostErrorFragment())
        }
        // Only in create mode. If the stored business id differs from the current user's business,
        // for example after switching from business A to B, the new id is stored and the whole
        // form is cleared, so no data from A is posted under B.
        if (getEditPostId().isNullOrBlank() && viewModel.businessId() != viewModel.userManager().business()?.id) {
            viewModel.setBusinessId(viewModel.userManager().business()?.id)
            resetForm()
        }
    }

    /**
     * Switches to the home tab after a post was submitted.
     */
    private fun navigateToMain() {
        (activity as MainActivity).popToFragment(MainActivity.TAB_CHAT, ChatMainFragment().javaClass.name)
        (activity as MainActivity).popToFragment(MainActivity.TAB_HOME, HomeFragment::class.java.name)
        (activity as MainActivity).selectBottomTab(MainActivity.TAB_HOME
        )
    }

    /**
     * Clears all form fields and resets post creation state.
     */
    private fun resetForm() {
        // Per the comment in initViewModels, this first call drops all inventory state. The
        // location and service flags are then cleared before restoreLocation and restoreService
        // run, so those methods load the default location and, in business mode, preselect the
        // first service.
        initViewModels()
        viewModel.setLocationSelected(false)
        viewModel.location = null
        restoreLocation()
        viewModel.setServiceSelected(false)
        setService(null)
        restoreService()
        viewModel.setPostId(null)
        // The cursor goes back to 0 so that the next submit walks the media list from its first
        // item.
        viewModel.sentMediaFileIndex = 0
        mediaAdapter?.mediaArray?.clear()
        mediaAdapter?.notifyDataSetChanged()
        postStatus = null
        mediaRequestSent = false
        resetPrice()
        list_block_view.gone()
        input_block_view.gone()
        et_title.setText("")
        et_description.setText("")
        // These lines re-enable the description, service and location inputs that
        // observeSubmitResult and observeEditResult locked while media was being sent.
        et_description.editText.isEnabled = true
        service_view.isClickable = true
        location_view.isClickable = true
        clearFilters()
        clearInventory()
        // This re-arms the inventory prompt, so checkInventoryAndSubmit may ask again on the next
        // submit.
        viewModel.setInventoryPromptDismissed(false)
    }

    /**
     * Wires the inventory checkbox, inventory details and shipping cost views.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupInventoryViews() {
        // The listener returns true, so it consumes every touch and the checkbox never toggles
        // itself. On ACTION_UP the code decides what happens. A checked box is unchecked. A
        // business without ipgAvailable gets the validation dialog. An inventory type already
        // chosen, either true or false, is shown again through updateInventoryUi. Otherwise
        // InventoryInfoFragment opens with ownerKey, so it writes into this screen's
        // InventoryFilterViewModel.
        cb_inventory.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if ((v as CheckBox).isChecked) {
                    v.isChecked = false
                } else if (viewModel.userManager().business()?.ipgAvailable != true) {
                    showBusinessValidationDialog()
                } else if (inventoryViewModel.isCountBased() != null) {
                    updateInventoryUi()
                } else {
                    openFragmentDefault(
                        InventoryInfoFragment.newInstance(
                            ownerKey,
                            viewModel.buyableFilters,
                            et_title.text
                        )
                    )
                }
            }
            true
        }
        // Handles every path to unchecked, whether a touch, clearInventory or any other setter: it
        // hides the inventory details and shipping row and empties the detail text.
        cb_inventory.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                cvg_inventory_detail.gone()
                linear_shipping_cost.gone()
                tv_inventory_item_detail.text = ""
            }
        }

        // Reopens the same inventory editor with the shared ownerKey and the current buyable
        // filters and title.
        tv_edit_inventory.setOnClickListener {
            openFragmentDefault(
                InventoryInfoFragment.newInstance(
                    ownerKey,
                    viewModel.buyableFilters,
                    et_title.text
                )
            )
        }
        // This default text stays until onResume or observeDelivery sees that a delivery was set
        // and replaces it.
        et_shipping_cost_default.editText.setText(getLocalizedString(R.string.delivery_post_msg_default_price))

        // In create mode the post id can still be null before submit, and then "" is passed. The
        // delivery chosen there comes back through PostDeliveryFragment.pendingDelivery.
        btn_change_shipping_cost_send.setOnClickListener {
            val fragment = PostDeliveryFragment.newInstance(viewModel.postId() ?: "")
            val option = com.ncapdevi.fragnav.FragNavTransactionOptions.newBuilder()
            option.customAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in, R.anim.slide_out)
            openFragmentDefault(
                fragment,
                false,
                option.build()
            )
        }

    }

    /**
     * Sets up the price field and its price option tags.
     */
    private fun setupPriceInput() {
        // The field shows its digits grouped with commas. submitPost passes et_price.text through
        // toEnglishNum before storing it as the price value.
        et_price.doSeparateDigitWithComma = true
        et_price.editText.setMaxLength(15)
        et_price.editText.inputType = InputType.TYPE_CLASS_NUMBER
        et_price.setImeAction(EditorInfo.IME_ACTION_DONE)
        // If no price options are configured, the method returns here. No keyboard listener or
        // tags are set up, and the price stays a plain numeric field.
        val priceOptions: HashMap<String, String>? = get<AppConfigSharedPref>().priceOptions
        if (priceOptions == null || priceOptions.isNullOrEmpty()) {
            return
        }
        // The option tags follow the keyboard: they appear when it opens and hide when it closes.
        // On the first appearance, the scroll by 80 dp is posted so it runs after layout has made
        // room for the tags.
        KeyboardVisibilityDetector.register(activity, object : KeyboardVisibilityDetector.KeyboardVisibilityListener {
            override fun onVisibilityChanged(visible: Boolean) {
                if (visible) {
                    cvg_price_options?.makeVisible()
                    if (!priceOptionsVisible) {
                        sv_create_post?.post {
                            sv_create_post?.scrollBy(0, 80.dpToPx())
                        }
                    }
                    priceOptionsVisible = true
                } else {
                    cvg_price_options?.gone()
                    priceOptionsVisible = false
                }
            }
        })

        tv_clear_price_option_icon.setOnClickListener {
            resetPrice()
        }
        // Tags are built from the config only once. Later setup calls reuse the tags already
        // stored in the view model.
        if (viewModel.priceOptionTags().isEmpty()) {
            viewModel.setPriceOptions(priceOptions)
        }
        val tagViewColorData = TagViewColorData()
        tagViewColorData.init(TagViewColorData.DisplayType.PRICE_OPTIONS)
        // A tag click goes through applyPriceOption. The clear icon, which calls resetPrice, is
        // the only way back to free entry.
        tagView_price_options.updateTags(
            items = viewModel.priceOptionTags(),
            selectable = false,
            singleChoice = true,
            tagViewColor = tagViewColorData,
            onClick = { position: Int ->
                val selectedPriceOptionData = viewModel.priceOptionTags()[position]
                applyPriceOption(
                    priceOption = selectedPriceOptionData.id,
                    priceOptionTitle = selectedPriceOptionData.name
                )
            }
        )
    }

    /* Start check price options */
    private fun applyPriceOption(priceOption: String, priceOptionTitle: String) {
        // The field shows the option's title while the view model stores the option's id.
        // setPriceSet(true) stops submitPost from overwriting that id with the field's text.
        et_price.editText.setText(priceOptionTitle)
        viewModel.setPriceValue(priceOption)
        viewModel.setPriceSet(true)
        tv_clear_price_option_icon.makeVisible()
        et_price.editText.disable()
    }

    /**
     * Sets up button and header click actions.
     */
    private fun setupListeners() {
        // Hidden in create mode; setupSubmitButton makes it visible again in edit mode.
        simple_nav_bar_back_text.visibility = View.INVISIBLE
        et_description.editText.setSingleLine(false)
        et_description.editText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        service_view.setOnClickListener {
            openServiceSelect()
        }
        location_view.setOnClickListener {
            openLocationSelect()
        }
        // This validation is repeated inside submitPost, because the inventory dialog can call
        // submitPost later on its own.
        btn_submit.setOnClickListener {
            view?.hideSoftInput()
            if (validateInputs()) {
                checkInventoryAndSubmit()
            }
        }
        tv_filter.setOnClickListener {
            openFilterScreen()
        }
        // In create mode, pull-to-refresh asks whether to clear the form rather than reloading
        // anything, and the spinner stops at once. Edit mode has no refresh gesture.
        if (!viewModel.isEditing()) {
            swipe_refresh_layout.setOnRefreshListener { showResetDialog(); swipe_refresh_layout.isRefreshing = false }
        } else {
            swipe_refresh_layout.isEnabled = false
        }
        // These setups run on every resetShowcase call. setupMediaList keeps an existing adapter
        // instead of replacing it.
        setupMediaList()
        setupPriceInput()
        setupInventoryViews()
    }

    // -------------------------------------------------------------------------
    // Input Validation & Post Submit
    // -------------------------------------------------------------------------

    /**
     * Validates required fields before post submit.
     */
    private fun validateInputs(): Boolean {

        // The checks run in a fixed order and stop at the first failure, so only one toast appears
        // per attempt.
        if (et_title.editText.text.isNullOrBlank()) {
            showToastRes(R.string.create_post_err_enter_title)
            return false
        }
        if (et_description.editText.text.isNullOrBlank()) {
            showToastRes(R.string.create_post_err_enter_description)
            return false
        }
        // A null adapter counts as an empty list here.
        if (mediaAdapter?.mediaArray.isNullOrEmpty()) {
            showToastRes(R.string.create_post_err_select_media)
            return false
        }
        // Edit lists keep items flagged shouldBeDeleted (see isMediaLimitReached and
        // moveToNextMedia), so edit mode makes a second media check through hasUndeletedMedia.
        if (viewModel.isEditing() && !viewModel.hasUndeletedMedia(mediaAdapter?.mediaArray)) {
            showToastRes(R.string.create_post_err_select_media)
            return false
        }
        if (viewModel.selectedService() == null) {
            showToastRes(R.string.create_post_err_select_service)
            return false
        }
        if (viewModel.location() == null) {
            showToastRes(R.string.create_post_err_select_location)
            return false
        }
        return true
    }

    /**
     * Sends the create or edit request, or continues with the pending media of an already sent post.
     */
    private fun submitPost() {
        if (!validateInputs()) {
            return
        }
        // Unless a price option was applied, whatever is typed in the price field becomes the
        // price value.
        if (!viewModel.isPriceSet()){
            viewModel.setPriceValue(et_price.text.toEnglishNum())
        }
        // A non-empty submittedPostId means the post request already went out. Instead of sending
        // the post again, the method resumes moveToNextMedia from the current cursor, for example
        // after an upload failure left it on the failing item.
        if (viewModel.submittedPostId().isNullOrEmpty()){
            val pair = buildInventoryPair()
            if (!viewModel.isEditing()) {
                viewModel.createPost(
                    title = et_title.editText.text?.toStringOrNull(),
                    description = et_description.editText.text.toString(),
                    inventoryData = pair.first,
                    inventoryFilters = pair.second
                )
            } else {
                val request = viewModel.buildEditBody(
                    title = et_title.editText.text?.toStringOrNull(),
                    description = et_description.editText.text.toString(),
                    inventoryData = pair.first,
                    inventoryFilters = pair.second
                )
                viewModel.editPost(request)
            }
            // The overlay stays until the create or edit result observer hides it.
            transparent_progress_layout_container.makeVisible()
        } else {
            moveToNextMedia()
        }

    }

    /**
     * Returns a pair of (count, filters) for the request. Unchecked in create mode gives (null,
     * null). Unchecked in edit mode gives (0, []), an explicit empty value instead of nothing.
     * Checked with a count-based count gives (count, []) when editing or (count, null) when
     * creating, for example (5, []). Checked filter-based with items gives (null, filters). Any
     * other checked state gives (null, null).
     */
    private fun buildInventoryPair(): Pair<Int?, ArrayList<JInventoryFilter>?> {
        var inventoryData: Int? = null
        var inventoryFilters: ArrayList<JInventoryFilter>? = null
        val inventoryEnabled = cb_inventory.isChecked
        if (inventoryEnabled) {
            if (inventoryViewModel.inventoryCount() != null && inventoryViewModel.isCountBased() == true) {
                inventoryData = inventoryViewModel.inventoryCount()
                inventoryFilters = if (viewModel.isEditing()) ArrayList() else null
            } else if (inventoryViewModel.inventoryFilterItems().size > 0 && inventoryViewModel.isCountBased() == false) {
                inventoryFilters = inventoryViewModel.inventoryFilters()
            }
        } else if (viewModel.isEditing()) {
            inventoryData = 0
            inventoryFilters = ArrayList()
        }
        return Pair<Int?, ArrayList<JInventoryFilter>?>(inventoryData, inventoryFilters)
    }

    /**
     * resetShowcase and onStart both read this. Null or blank means create mode.
     */
    private fun getEditPostId(): String? = arguments?.getString("bundle_key_edit_post_id", null)

    /**
     * Edit-mode submit: it runs the same validation and inventory check as setupListeners, but
     * does not hide the keyboard first.
     */
    private fun setupSubmitButton() {
        simple_nav_bar_back_text.visibility = View.VISIBLE
        btn_submit.setOnClickListener {
            if (validateInputs()) {
                checkInventoryAndSubmit()
            }
        }
    }

    // -------------------------------------------------------------------------
    // ViewModel Observations
    // -------------------------------------------------------------------------

    /**
     * Observes the new post result and starts sending its media.
     */
    private fun observeSubmitResult() {
        // Create mode: this stores the new post's id, locks the description, and starts sending
        // media from index 0. The response body's result is assumed to be non-null here.
        viewModel.postResult()?.observe(this, Observer { response ->
            transparent_progress_layout_container.gone()
            if (response != null) {
                et_description.editText.isEnabled = false
                viewModel.setPostId(response.result!!.post.id)
                viewModel.sentMediaFileIndex = 0
                moveToNextMedia()
            }
        })
    }

    /**
     * Observes the edit result and starts sending the changed media.
     */
    private fun observeEditResult(){
        // Edit mode: this records the status for showEditSuccess, locks description, service and
        // location, keeps the edited post for the success event, and starts the media cycle. Any
        // pending delivery is then sent through editDelivery and cleared so it is not sent twice.
        viewModel.editPostResult()?.observe(this, Observer { response ->
            transparent_progress_layout_container.visibility = View.GONE
            if (response?.result?.post != null) {
                postStatus = response.result!!.post.status
                et_description.editText.isEnabled = false
                service_view.isClickable = false
                location_view.isClickable = false
                viewModel.setEditedPost(response.result!!.post)
                viewModel.setPostId(response.result!!.post.id)
                viewModel.sentMediaFileIndex = 0
                moveToNextMedia()
                PostDeliveryFragment.pendingDelivery?.let {
                    viewModel.editDelivery(it)
                    PostDeliveryFragment.pendingDelivery = null
                }
            }
        })
    }

    /**
     * Observes filters and updates tag view display.
     */
    private fun observeFilters() {
        // Null values are ignored. A tag click finds the filter by the tag's id and removes it. If
        // that filter is buyable, inventory is cleared too, because InventoryInfoFragment builds
        // its choices from viewModel.buyableFilters. The filter label and service icon then swap
        // depending on whether any filters remain.
        viewModel.filterTags().observe(this, Observer {
            it ?: return@Observer
            if (it.isNotEmpty()) {
                tagView_filter?.makeVisible()
            }
            tagView_filter?.updateTags(it, false, true, TagViewColorData()) { i ->
                val filter = viewModel.filterData()?.filters?.firstOrNull { f -> f.id == tagView_filter.items[i].id }
                viewModel.removeFilter(filter)
                if (filter != null && filter.isBuyAvailable()) {
                    clearInventory()
                }
            }
            if (viewModel.filterData()?.filters.isNullOrEmpty()) {
                setFilterVisibility(false)
            } else {
                setFilterVisibility(true)
            }
        })
    }

    /**
     * Observes filter loading result and toggles progress state.
     */
    private fun observeFilterResult() = viewModel.serviceFilters()?.observe(this, Observer { response ->
        when (response) {
            is ApiResult.Success -> {
                transparent_progress_layout_container.visibility = View.GONE
                viewModel.setFilterData(response.response.result)
                viewModel.updateFilterTags()
            }
            is ApiResult.Error -> {
                transparent_progress_layout_container.visibility = View.GONE
            }
            else -> {}
        }
    })

    /**
     * Fills the form with the loaded post in edit mode.
     */
    private fun populateEditPost() {
        // Edit mode: this fills the form and inventory from the fetched post. Only offs with
        // createdBy equal to 1 are kept, and their createdBy, id and active values are cleared
        // before they go to the view model. Loading the service's filters lets observeFilterResult
        // rebuild the tags. The overlay is hidden whether or not a post arrived.
        viewModel.postResult()?.observe(this, Observer { response ->
            if (response?.result?.post != null) {
                populatePost(response.result!!.post)
                applyInventory(response.result!!.post)
                viewModel.onPostLoaded(response.result!!.post.id ?: "")
                val offs = response.result!!.post.off?.filter { o -> o.createdBy == 1 }
                offs?.forEach { offer ->
                    offer.createdBy = null
                    offer.id = null
                    offer.active = null
                }
                viewModel.setOffs(offs?.toMutableList())
                viewModel.applyOffs()
                viewModel.postFilters = response.result!!.post.filters
                if (response.result!!.post.service != null) {
                    viewModel.loadServiceFilters(response.result!!.post.service!!.id, 0)
                }
                transparent_progress_layout_container.gone()
            } else {
                transparent_progress_layout_container.gone()
            }
        })
    }

    /**
     * Mirrors backend inventory state into the checkbox visibility.
     */
    private fun observeInventoryToggle() {
        // The checkbox shows only when inventory is available and isUserMode() is exactly false; a
        // null value hides it.
        viewModel.inventoryAvailable().observe(this, Observer {
            if(it == true && viewModel.userManager().isUserMode() == false) {
                cb_inventory.makeVisible()
            } else {
                cb_inventory.gone()
            }
        })
    }

    /**
     * On success the cursor moves past the removed item and the cycle continues. On failure a
     * toast shows and the cycle stops, leaving the cursor on the item that failed.
     */
    private fun observeMediaRemoval() {
        viewModel.mediaRemoveResult()?.observe(this, Observer {
            if (it == true) {
                viewModel.sentMediaFileIndex = viewModel.sentMediaFileIndex + 1
                moveToNextMedia()
            } else {
                showToastRes(R.string.create_post_err_post_media_remove)
                transparent_progress_layout_container.gone()
            }
        })
    }

    /**
     * Same pattern as observeMediaRemoval: an upload counts as successful only when the result
     * carries non-null media.
     */
    private fun observeMediaUpload() {
        viewModel.mediaUploadResult()?.observe(this, Observer {
            if (it?.media != null) {
                viewModel.sentMediaFileIndex = viewModel.sentMediaFileIndex + 1
                moveToNextMedia()
            } else {
                showToastRes(R.string.create_post_err_post_media_upload)
                transparent_progress_layout_container.gone()
            }
        })
    }

    /**
     * Observes new post submit result.
     */
    private fun observeSubmission() {
        // On success this tracks the create (with "" when there is no business id), shows the
        // server's message, clears the form, asks MainActivity to refresh, and then switches to
        // home. It reads the business from repository().helper rather than from userManager.
        viewModel.submitResult()?.observe(this, Observer { response ->
            when (response) {
                is ApiResult.Success -> {
                    get<AnalyticsTracker>().trackPostCreate(viewModel.repository().helper.business?.id ?: "")
                    transparent_progress_layout_container.gone()
                    (activity as BaseActivity).showInfoDialog(response.response.message ?: "")
                    resetForm()
                    (activity as MainActivity).setNeedsRefresh(true)
                    navigateToMain()
                }
                is ApiResult.Error -> {
                    transparent_progress_layout_container.gone()
                }
                else -> {}
            }
        })
    }

    /**
     * Edit mode: populatePost leaves a placeholder location with empty JRegion objects and a "-"
     * label. When the current location arrives and the placeholder's region id is still null, the
     * city and region are filled in from it and the label is updated.
     */
    private fun observeLocation() {
        viewModel.currentLocation().observe(this, Observer {
            if (it != null && viewModel.location() != null) {
                if (viewModel.location()?.region?.id == null) {
                    viewModel.setLocationSelected(true)
                    viewModel.location()?.city = it.city
                    viewModel.location()?.region = it.region
                    et_location.editText.setText(it.toCityRegionLabel())
                }
            }
        })
    }

    /**
     * The shipping row is shown only for a returned postDelivery while inventory is checked, and
     * any error hides it.
     */
    private fun observeDelivery() {
        viewModel.postDeliveryResult().observe(this, Observer {
            when (it) {
                is ApiResult.Success -> {
                    if (it.response.result?.postDelivery != null && cb_inventory.isChecked) {
                        linear_shipping_cost.makeVisible()
                        et_shipping_cost_default.editText.setText(getLocalizedString(R.string.title_post_delivery))
                        et_shipping_cost_default.setHintText("")
                    }
                }
                is ApiResult.Error -> {
                    linear_shipping_cost.gone()
                }
                else -> {}
            }
        })
    }

    /**
     * Loads the default location unless a location was already selected.
     */
    private fun restoreLocation() {

        // Runs only when no location has been chosen. The label is read right after
        // loadDefaultLocation, so it shows whatever location() returns at that moment.
        if (!viewModel.isLocationSelected()) {
            viewModel.loadDefaultLocation()
            et_location.editText.setText(viewModel.location().toCityRegionLabel())
        }
    }

    /**
     * Drops a non-C2C service in user mode; otherwise preselects the business's first service.
     */
    private fun restoreService() {
        // In user mode, a selected service whose c2c is false is dropped together with its
        // filters, while a C2C service is kept. In business mode with no service chosen, the
        // business's first service is selected and, if there is one, its filters are loaded.
        if (viewModel.userManager().isUserMode()) {
            if (viewModel.selectedService()?.c2c == false) {
                viewModel.setServiceSelected(false)
                setService(null)
                clearFilters()
            }
        }
        if (!viewModel.userManager().isUserMode()) {
            if (!viewModel.isServiceSelected()) {
                val service = viewModel.userManager().business()?.services?.firstOrNull()
                setService(service)
                if (service != null) {
                    viewModel.loadServiceFilters(service.id, 0)
                }
            }
        }
    }

    /**
     * Fills the media list, text fields, location, service and price from an existing post.
     */
    private fun populatePost(post: JPost) {
        // Media from the post is appended to the current list rather than replacing it. A post
        // point becomes a LocationData with empty regions and a "-" label until observeLocation
        // fills it in. The service counts as selected even when post.service is null.
        if (!post.media.isNullOrEmpty()) {
            mediaAdapter?.mediaArray?.addAll(viewModel.toMediaFiles(ArrayList(post.media)))
            mediaAdapter?.notifyDataSetChanged()
        }
        et_title.editText.setText(post.title)
        et_description.editText.setText(post.text)
        post.point?.toLatLng()?.let {
            viewModel.setLocationSelected(true)
            viewModel.location = LocationData(JRegion(), JRegion(), it)
            et_location.editText.setText("-")
        }
        viewModel.setServiceSelected(true)
        setService(post.service)
        // Inventory is cleared here; populateEditPost calls applyInventory right after, which
        // restores it from the post.
        clearInventory()
        // In the price-id case, the title comes from the configured options, and a blank title
        // leaves the field empty and unset. Otherwise the long value is typed into the field, for
        // example 1500 shows as "1500".
        post.price?.let { price ->
            val longPrice = price.toLong()
            if (post.isPriceId()) {
                val selectedTitle = post.priceOptionTitle(
                    get<AppConfigSharedPref>().priceOptions
                )

                if (selectedTitle.isNotBlank()){
                    applyPriceOption(longPrice.toString(), selectedTitle)
                }
            } else {
                et_price.setText(longPrice.toString())
            }
        }
    }

    /**
     * Updates inventory card text and toggle visibility.
     */
    private fun updateInventoryUi() {
        // A null type means no inventory is chosen, and nothing changes. False shows the filters'
        // description. True shows the label followed by ": " and the count. Both cases check the
        // box and show the detail and shipping views.
        if (inventoryViewModel.isCountBased() == null) {
            return
        }
        if (inventoryViewModel.isCountBased() == false) {
            tv_inventory_item_detail.text = inventoryViewModel.filtersDescription(context!!)
        } else {
            tv_inventory_item_detail.text = "${getLocalizedString(R.string.inventory_info_msg_inventory)}: ${inventoryViewModel.inventoryCount()}"
        }
        cb_inventory.isChecked = true
        cvg_inventory_detail.makeVisible()
        linear_shipping_cost.makeVisible()
    }

    /**
     * Applies inventory settings from a fetched post into inventory state.
     */
    private fun applyInventory(post: JPost) {
        // Example: inventory 0 with no inventoryFilters returns here, keeping the cleared state
        // from populatePost. Inventory 3 loads the post into the shared inventory view model.
        val hasInventoryData = (post.inventoryFilters?.size ?: 0) > 0 || (post.inventory ?: 0) > 0
        if (!hasInventoryData) {
            return
        }
        inventoryViewModel.setPost(post)
        inventoryViewModel.loadFromPost(post)
        updateInventoryUi()
    }

    /**
     * Applies delivery data selected in [PostDeliveryFragment] after media is complete.
     */
    private fun applyPendingDelivery() {
        // Create mode reaches this after moveToNextMedia has finished every media item. The
        // pending delivery is sent and then cleared so it is not reused.
        transparent_progress_layout_container.visibility = View.VISIBLE
        PostDeliveryFragment.pendingDelivery.also {
            viewModel.sendDelivery(it)
            PostDeliveryFragment.pendingDelivery = null
        }
    }

    /**
     * Shows the edit result toast, notifies listeners and closes the screen.
     */
    private fun showEditSuccess() {
        // Example: a published post edited with no media upload or delete gets the _no_approval
        // message, while any media request or any other status gets the regular one. The success
        // event carries the post stored by observeEditResult, and then the screen pops.
        if (postStatus != JPost.STATUS_PUBLISHED.id || mediaRequestSent) {
            showToastRes(R.string.create_post_msg_post_edited_successfully)
        } else {
            showToastRes(R.string.create_post_msg_post_edited_successfully_no_approval)
        }
        EventBusPoster.postEditSuccess(viewModel.editedPost())
        pop()
    }

    /**
     * Clears inventory selection from both UI and post model.
     */
    private fun clearInventory() {
        // Setting the inventory type to null makes the touch handler and updateInventoryUi treat
        // inventory as unset. Unchecking the box fires the change listener, which hides the
        // details.
        inventoryViewModel.setCountBased(null)
        cb_inventory.isChecked = false
        viewModel.clearInventoryData()
    }

    /**
     * Updates service selection and its UI label.
     */
    private fun setService(service: JService?) {
        viewModel.selectService(service)
        val serviceName = service?.name ?: ""
        et_service.editText.setText(serviceName)
    }

    private fun isMediaLimitReached(): Boolean {
        // Only items not flagged shouldBeDeleted count. Example: 3 items with one flagged against
        // a limit of 2 gives 2 >= 2, so the limit is reached. A missing limit counts as 0, so it
        // is reached even with no items.
        val currentFileCount = mediaAdapter?.mediaArray?.count { !it.shouldBeDeleted } ?: 0
        return currentFileCount >= (appHelper.selectedBusiness?.postMediaCount ?: 0)
    }

    fun addMediaFile(selectedFiles: MediaFile? = null) {
        // The limit is checked only for a new file (a null argument). Passing an existing file
        // opens it regardless.
        if (selectedFiles == null && isMediaLimitReached()) {
            EventBusPoster.showInfoDialog(getLocalizedString(R.string.create_post_err_media_limit))
            return
        }
        // Once permission is granted, the file being edited is recorded, null for a new one. The
        // DELETE_* events later reset it to null.
        eventListener?.checkPermissionAndDisplayMediaSelection(
            file = selectedFiles,
            isEditable = false,
            onGranted = {
                viewModel.setEditingMedia(selectedFiles)
            }
        )
    }

    /**
     * Triggered by LAST_PHOTO_PATH_INIT. The new item has a path, so moveToNextMedia will upload
     * it.
     */
    private fun addCameraMedia() {
        mediaAdapter?.mediaArray?.add(
            MediaFile(
                path = appHelper.lastPhotoPath()
            ).apply {
                populateTagWithTime()
            }
        )
        mediaAdapter?.notifyDataSetChanged()
    }

    /**
     * Starts media upload/removal cycle after a submission.
     * Uses viewModel cursor to resume where it left off.
     */
    private fun moveToNextMedia() {
        // Each index is handled in turn. A non-blank path is uploaded, and that check comes first,
        // so a file with a path is uploaded even if it is flagged for deletion. A flagged item
        // with a hash is deleted. Anything else is skipped by recursing. Uploads and deletes
        // finish in their observers, which advance the cursor and call back here. Example: [kept,
        // new, flagged] skips 0, uploads 1, deletes 2, and then finishes at 3, which equals the
        // size.
        if (viewModel.sentMediaFileIndex < (mediaAdapter?.mediaArray?.size ?: 0)) {
            transparent_progress_layout_container.visibility = View.VISIBLE
            // The block views show while media is being sent, and resetForm hides them again.
            list_block_view.makeVisible()
            input_block_view.makeVisible()
            val file = mediaAdapter?.mediaArray!![viewModel.sentMediaFileIndex]
            if (!file.path.isNullOrBlank()) {
                viewModel.uploadMedia(file)
                mediaRequestSent = true
            } else if (file.shouldBeDeleted && !file.hash.isNullOrBlank()) {
                viewModel.deleteMedia(file.hash!!)
                mediaRequestSent = true
            } else {
                viewModel.sentMediaFileIndex = viewModel.sentMediaFileIndex + 1
                moveToNextMedia()
            }
        } else {
            // Reached once the cursor equals the list size: create mode sends the delivery, and
            // edit mode reports success.
            if (!viewModel.isEditing()) {
                applyPendingDelivery()
            } else {
                showEditSuccess()
            }
        }
    }

    private fun setupMediaList() {
        // The adapter is created only once. Later calls just refresh it and keep its mediaArray.
        if (mediaAdapter == null) {
            rv_media.layoutManager = LinearLayoutManager(view?.context, RecyclerView.HORIZONTAL, false)
            mediaAdapter = MediaGridAdapter(this)
            rv_media.adapter = mediaAdapter

        } else {
            mediaAdapter?.notifyDataSetChanged()
        }
    }

    private fun clearFilters() {
        // This clears the filter data, the tag view and both filter LiveData values.
        // observeFilters returns on null and observeFilterResult ignores it, so setting them to
        // null rebuilds nothing.
        viewModel.setFilterData(null)
        tagView_filter.gone()
        tagView_filter.items.clear()
        tagView_filter.adapter?.notifyDataSetChanged()
        setFilterVisibility(false)
        viewModel.filterTags().value = null
        viewModel.serviceFilters()?.value = null
    }

    /**
     * The filter label and the service icon are never shown together.
     */
    private fun setFilterVisibility(filter: Boolean) {
        if (filter){
            tv_filter.makeVisible()
            icon_service.gone()
        } else {
            tv_filter.gone()
            icon_service.makeVisible()
        }
    }

    /**
     * Undoes applyPriceOption: it empties and re-enables the field and clears the stored price
     * value and its flag.
     */
    private fun resetPrice() {
        et_price.editText.setText("")
        viewModel.setPriceValue(null)
        viewModel.setPriceSet(false)
        tv_clear_price_option_icon.gone()
        et_price.editText.enable()
    }

    /**
     * Asks whether inventory should be set before submitting, when the business can sell online.
     */
    private fun checkInventoryAndSubmit() {

        // The dialog appears only when the business has ipgAvailable, the prompt was not
        // dismissed, the view model says to ask, and the box is unchecked. The positive button
        // submits. The negative button highlights the checkbox and records the dismissal, so the
        // next submit goes straight to submitPost.
        if (viewModel.userManager().business()?.ipgAvailable == true){
            if (!viewModel.inventoryPromptDismissed() && viewModel.shouldAskForInventory() && !cb_inventory.isChecked){
                showInventoryDialog(object : NoOpActionCallback() {
                    override fun onAction() {
                        submitPost()
                    }
                    override fun onDismiss() {
                        cb_inventory.highlight()
                        viewModel.setInventoryPromptDismissed(true)
                    }
                })
                return
            }
        }
        submitPost()
    }

    private fun showInventoryDialog(actionCallback: ActionCallback) {
        val builder = ThemedDialog.Builder(context!!)
        builder.setIcon(Icon(getLocalizedString(R.string.icon_info), ContextCompat.getColor(context!!, R.color.background_blue)))
        builder.setTitle(getLocalizedString(R.string.post_msg_inventory_selection_dialog_title))
        builder.setMessageText(getLocalizedString(R.string.post_msg_inventory_selection_dialog_message))
        // Each callback runs before the dialog is dismissed.
        builder.setPositiveButton(getLocalizedString(R.string.post_msg_inventory_selection_dialog_positive)) { dialogInterface, _ ->
            actionCallback.onAction()
            dialogInterface.dismiss()
        }
        builder.setNegativeButton(getLocalizedString(R.string.post_msg_inventory_selection_dialog_negative)) { dialogInterface, _ ->
            actionCallback.onDismiss()
            dialogInterface.dismiss()
        }
        builder.setCancelable(true)
        builder.create()?.show()
    }

    private fun showBusinessValidationDialog() {
        val builder = ThemedDialog.Builder(context!!)
        builder.setIcon(Icon(getLocalizedString(R.string.icon_info), ContextCompat.getColor(context!!, R.color.background_blue)))
        builder.setTitle(getLocalizedString(R.string.post_msg_business_validation_dialog_title))
        builder.setMessageText(getLocalizedString(R.string.post_msg_business_validation_dialog_message))
        // The positive button sends the user to business validation through the DeepLinkHandler.
        builder.setPositiveButton(getLocalizedString(R.string.post_act_business_validation_dialog_positive)) { dialog, _ ->
            get<DeepLinkHandler>().handleDeepLink(activity as MainActivity, Uri.parse("welveto://profile/businessValidation"))
            dialog.dismiss()
        }
        builder.setNegativeButton(getLocalizedString(R.string.act_cancel)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        builder.setCancelable(true)
        builder.create()?.show()
    }

    private fun openLocationSelect() {
        // The current city, region and latLng are passed as the starting point. A null result
        // leaves the current location unchanged.
        LocationSelectActivity.start(
            activity!!,
            false,
            viewModel.location()?.city,
            viewModel.location()?.region,
            viewModel.location()?.latLng
        ) { data ->
            if (data != null) {
                viewModel.setLocationSelected(true)
                viewModel.location = data
                et_location.editText.setText(data.toCityRegionLabel())
            }
        }
    }

    private fun showResetDialog() {
        val builder = ThemedDialog.Builder(context!!)
        builder.setIcon(Icon(getLocalizedString(R.string.icon_warning), ContextCompat.getColor(context!!, R.color.background_yellow)))
        builder.setTitle(getLocalizedString(R.string.post_msg_reset_inputs_dialog_title))
        builder.setMessageText(getLocalizedString(R.string.post_msg_reset_inputs_dialog_message))
        builder.setPositiveButton(getLocalizedString(R.string.act_accept)) { dialog, _ ->
            resetForm()
            dialog.dismiss()
        }
        builder.setNegativeButton(getLocalizedString(R.string.act_cancel)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        builder.setCancelable(true)
        builder.create()?.show()
    }

    private fun openServiceSelect() {
        // The selected service comes back as a SERVICE_SELECTED_STICKY event, which onMessageEvent
        // handles.
        openFragmentDefault(ServiceSelectionFragment.newInstance(this.javaClass.name, c2cEnabled = true))
    }

    override fun onDestroy() {
        super.onDestroy()
        // pendingDelivery is static, so it is cleared here to keep it from reaching another
        // instance. Asking for EmptyViewModel under ownerKey replaces the InventoryFilterViewModel
        // in the activity's store.
        PostDeliveryFragment.pendingDelivery = null
        ViewModelProviders.of(activity!!).get(ownerKey, EmptyViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Runs on return from PostDeliveryFragment: a pending delivery switches the shipping text
        // to the delivery title.
        if (PostDeliveryFragment.pendingDelivery != null) {
            et_shipping_cost_default.editText.setText(getLocalizedString(R.string.title_post_delivery))
            et_shipping_cost_default.setHintText("")
        }
    }

    /**
     * Every handled sticky event is removed after use, so it is not delivered again.
     */
    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            MessageType.LAST_PHOTO_PATH_INIT -> {
                viewModel.onCameraMediaAdded()
                addCameraMedia()
                removeSticky(event)
            }
            MessageType.DELETE_MEDIA_FILE_BY_PATH -> {
                val path = event.input as String
                // Items matched by path are passed to removeMediaByPath, and the list is redrawn
                // only when that returns true.
                if (viewModel.removeMediaByPath(mediaAdapter?.mediaArray!!, path)) {
                    mediaAdapter?.notifyDataSetChanged()
                }
                removeSticky(event)
                viewModel.setEditingMedia(null)
            }
            MessageType.DELETE_MEDIA_BY_HASH -> {
                val hash = event.input as String
                // Items matched by hash go through markDeletedByHash. moveToNextMedia sends a
                // delete for items with shouldBeDeleted and a hash.
                if (viewModel.markDeletedByHash(mediaAdapter?.mediaArray!!, hash)) {
                    mediaAdapter?.notifyDataSetChanged()
                }
                removeSticky(event)
                viewModel.setEditingMedia(null)
            }
            MessageType.SERVICE_SELECTED_STICKY -> {
                // Filters are cleared only when the service actually changes. Then a service with
                // filters opens FilterActivity and one without clears the filters. Inventory is
                // cleared in both cases.
                if ((event.input as JService).id != viewModel.selectedService()?.id) {
                    clearFilters()
                    viewModel.selectService(event.input as JService)
                }
                et_service.editText.setText(viewModel.selectedService()?.name ?: "")

                // open FilterActivity when the selected service has filters
                if (viewModel.selectedService()?.filters!!.isNotEmpty()) openFilterScreen() else clearFilters()

                viewModel.setServiceSelected(true)
                clearInventory()
                removeSticky(event)
            }
            MessageType.UPDATE_INVENTORY_INFO -> {
                // InventoryInfoFragment posts this after writing to the shared view model.
                updateInventoryUi()
                removeSticky(event)
            }
            else -> {}
        }
    }

    /**
     * Receives the filter selection result from [FilterActivity].
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for request code 8569 is handled. "extra_edit_service" sends the user
        // back to service selection. Filter data marks the service as selected, stores the
        // filters, rebuilds the tags into the filterTags LiveData for observeFilters to render,
        // and clears inventory.
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                8569 -> {
                    when {
                        data!!.hasExtra("extra_edit_service") -> {
                            openServiceSelect()
                        }
                        data.hasExtra("extra_filter_data") -> {
                            viewModel.setServiceSelected(true)
                            viewModel.setFilterData(data.getParcelableExtra<JResFilter>("extra_filter_data"))
                            FilterHelper.buildFilterTags(context!!, viewModel.filterData(), viewModel.filterTags())
                            clearInventory()
                        }
                    }
                }
            }
        }
    }
}
