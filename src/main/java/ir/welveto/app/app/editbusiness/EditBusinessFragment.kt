/*
 * Lets the user edit the business stored in the session: it loads the business detail, fills the
 * form, handles changes to the logo and cover photos, and submits the edited fields. Setup runs in
 * resetShowcase, which registers the LiveData observers before it wires the views and shows the
 * progress overlay, and then calls reloadBusinesses; each observer hides that overlay again when
 * it fires. On submit, any pending photo paths are uploaded one at a time through uploadMedia, and
 * the mediaLiveData observer clears each path after its result until none is left. Only then is
 * the register request built and sent, and a successful business update pops the fragment. Photo
 * picks, photo deletions and service-field changes come back as MessageEvents and are routed by
 * onMessageEvent.
 */
package ir.welveto.app.app.editbusiness

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.Picasso
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessregister.BusinessRegisterViewModel
import ir.welveto.app.app.businessfield.ServiceSelectionFragment
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.components.widgets.MyTagView.TagItem
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.events.media.CameraGalleryPicker
import ir.welveto.app.app.events.media.MediaPicker
import ir.welveto.app.app.scenarios.location.LocationSelectActivity
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.ValidationType
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.validateText
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.response.JResBusiness
import ir.welveto.app.models.response.JResBusinessDetail
import ir.welveto.app.models.response.JResMedia
import ir.welveto.app.models.view.MediaFile
import ir.welveto.app.util.cityRegionLabel
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.toMediaUrl
import java.io.File

class EditBusinessFragment() : BaseFragment() {
    /**
     * Set while a nav-bar fade is running, so that app-bar offset callbacks arriving mid-animation
     * do not start a second, overlapping fade.
     */
    private var navBarAnimating: Boolean = false
    val viewModel: BusinessRegisterViewModel by lazy {
        ViewModelProviders.of(this)
            .get(BusinessRegisterViewModel::class.java)
    }

    /**
     * ADJUST_RESIZE shrinks the window when the keyboard opens, so the footer and the lower form
     * fields stay reachable above it.
     */
    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {

    }

    /**
     * The pending path and the target view are both chosen by isEditing. When isEditing is true,
     * logoPath is shown in cover_image; when it is false, coverPath is shown in avatar_image. This
     * matches how the two pick buttons set isEditing and how LAST_PHOTO_PATH_INIT stores the
     * picked path.
     */
    private fun loadPhotoPreviews() {
        Picasso.get().load(
            File(
                if (viewModel.isEditing) viewModel.logoPath else viewModel.coverPath
            )
        ).centerCrop().fit()
            .into(if (viewModel.isEditing) requireView().findViewById<ImageView>(R.id.cover_image) else requireView().findViewById<ImageView>(R.id.avatar_image))
    }

    /**
     * Views are wired here rather than in initViews, and only after resetShowcase has attached the
     * observers.
     */
    private fun setupViews() {
        // Raising the footer and the progress overlay by 5dp of elevation draws them above the
        // scrolling form content.
        ViewCompat.setTranslationZ(
            requireView().findViewById<LinearLayout>(R.id.footer_container),
            dpToPxInContext(5, context!!).toFloat()
        )
        ViewCompat.setTranslationZ(
            requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container),
            dpToPxInContext(5, context!!).toFloat()
        )
        // The compact nav bar starts hidden. Only the app-bar offset listener shows it, once the
        // header has mostly collapsed.
        requireView().findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container).visibility =
            View.GONE

        setupAppBarListener()

        // The logo-text button sets isEditing to false, so the next LAST_PHOTO_PATH_INIT stores
        // its path into coverPath. The picker receives the local pending path if one exists, and
        // otherwise the current avatar hash.
        requireView().findViewById<MyLightTextView>(R.id.change_logo_text).setOnClickListener {
            viewModel.isEditing = false
            YoYo.with(Techniques.SlideOutDown).duration(500).repeat(1)
                .repeatMode(ObjectAnimator.REVERSE)
                .playOn(requireView().findViewById<MyLightTextView>(R.id.change_logo_text))
            this.eventListener?.checkPermissionAndDisplayMediaSelection(
                if (
                    !viewModel.coverPath.isNullOrBlank()
                )
                    MediaFile(
                        path = viewModel.coverPath
                    )
                else
                    MediaFile(hash = viewModel.businessDetail?.avatar?.hash)
            )
        }
        // The cover button sets isEditing to true, so the picked path lands in logoPath. The
        // picker gets that pending path, or the hash of the first server media item, or null when
        // neither exists. It is opened with the wide crop ratio.
        requireView().findViewById<LinearLayout>(R.id.change_cover_container)
            .setOnClickListener {
                viewModel.isEditing = true
                YoYo.with(Techniques.TakingOff).duration(500).repeat(1)
                    .repeatMode(ObjectAnimator.REVERSE)
                    .playOn(requireView().findViewById<LinearLayout>(R.id.change_cover_container))
                this.eventListener?.checkPermissionAndDisplayMediaSelection(
                    if (
                        !viewModel.logoPath.isNullOrBlank()
                    ) {
                        MediaFile(
                            path = viewModel.logoPath
                        )
                    } else if (
                        viewModel.businessDetail?.media?.isNotEmpty() == true
                    ) {
                        MediaFile(
                            hash = viewModel.businessDetail?.media?.get(0)?.hash
                        )
                    } else {
                        null
                    },
                    ratio = MediaPicker.wideRatio
                )
            }
        // Input type 0 and a non-focusable, non-clickable editText keep the keyboard closed. Taps
        // fall through to location_view, which opens the location screen instead.
        requireView().findViewById<MyEditTextWithError>(R.id.et_location).editText.inputType = 0
        requireView().findViewById<MyEditTextWithError>(R.id.et_location).editText.isClickable =
            false
        requireView().findViewById<MyEditTextWithError>(R.id.et_location).editText.isFocusable =
            false
        requireView().findViewById<View>(R.id.location_view).setOnClickListener {
            // The screen is seeded with the current session city, region and coordinates. A null
            // result, such as a cancel, leaves the stored location and the field text unchanged.
            LocationSelectActivity.start(
                activity!!,
                false,
                viewModel.sessionStore.locationData?.city,
                viewModel.sessionStore.locationData?.region,
                viewModel.sessionStore.locationData?.latLng
            ) { locationData ->
                if (locationData != null) {
                    viewModel.sessionStore.location = locationData
                    requireView().findViewById<MyEditTextWithError>(R.id.et_location).editText.setText(
                        cityRegionLabel(locationData)
                    )

                    // After a location is picked, focus moves to the address field, since that is
                    // usually the next thing to fill.
                    requireView().findViewById<MyEditTextWithError>(R.id.et_address).editText.requestFocus()
                }
            }
        }

        requireView().findViewById<MyEditTextWithError>(R.id.et_national_code)
            .setImeAction(EditorInfo.IME_ACTION_NEXT)

        // Pressing the keyboard's action key on the phone field opens service selection directly,
        // so the keyboard flow continues into the next required step.
        requireView().findViewById<MyEditTextWithError>(R.id.et_phone_number)
            .setImeAction(EditorInfo.IME_ACTION_NEXT)
        requireView().findViewById<MyEditTextWithError>(R.id.et_phone_number)
            .setImeActionListener {
                openServiceSelection()
            }

        // The description accepts several lines, but the field is capped at three visible lines so
        // it does not push the layout.
        requireView().findViewById<MyEditTextWithError>(R.id.et_description).editText.setSingleLine(
            false
        )
        requireView().findViewById<MyEditTextWithError>(R.id.et_description).editText.setMaxLines(3)

        requireView().findViewById<MyTextView>(R.id.field_text).also {
            it.setHintTextColor(ContextCompat.getColor(context!!, R.color.text_blue))
        }
        requireView().findViewById<View>(R.id.field_view).setOnClickListener {
            openServiceSelection()
        }

        requireView().findViewById<MyMaterialButton>(R.id.submit_button)
            .setOnClickListener {
                validateAndSubmit()
            }
        requireView().findViewById<MyMaterialButton>(R.id.cancel_button).setOnClickListener {
            pop()
        }
    }

    /**
     * Builds the request from the trimmed field texts together with the state the view model
     * already holds, then shows the progress overlay. observeBusinessUpdate hides that overlay
     * when the response arrives.
     */
    private fun sendBusinessRegistration() {
        val jReqBusinessRegister = this.viewModel.buildRegisterRequest(
            businessName = requireView().findViewById<MyEditTextWithError>(R.id.et_business_name).text,
            description = requireView().findViewById<MyEditTextWithError>(R.id.et_description).text,
            address = requireView().findViewById<MyEditTextWithError>(R.id.et_address).text,
            nationalCode = requireView().findViewById<MyEditTextWithError>(R.id.et_national_code).text,
            phone = requireView().findViewById<MyEditTextWithError>(R.id.et_phone_number).text
        )
        requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
            View.VISIBLE
        this.viewModel.submitRegistration(jReqBusinessRegister)

    }


    private fun observeBusinessDetail() {
        // The result is applied only when it holds a business. A null or empty response just hides
        // the overlay and leaves the form unfilled.
        viewModel.businessDetailLiveData?.observe(
            this,
            object : Observer<JResponse<JResBusinessDetail>> {
                override fun onChanged(t: JResponse<JResBusinessDetail>?) {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                        View.GONE
                    if (t?.result != null && t.result!!.business != null) {
                        viewModel.businessDetail = t.result!!.business!!
                        populateForm()
                    }
                }

            })
    }

    private fun observeBusinessUpdate() {
        // On success the fragment shows a toast, stores the returned business as the session's
        // selected business, tells other screens to refresh the profile, and leaves. On a response
        // without a business, only the overlay is hidden, so the user stays on the form and can
        // retry.
        viewModel.businessListLiveData?.observe(this, object : Observer<JResponse<JResBusiness>> {
            override fun onChanged(t: JResponse<JResBusiness>?) {
                requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                    View.GONE
                if (t?.result != null && t.result!!.business != null) {
                    showToast(getLocalizedString(R.string.edit_business_msg_submit_success))
                    viewModel.sessionStore.selectedBusiness = t.result!!.business

                    // Detaching before pop() means a later emission cannot show the toast or pop
                    // a second time.
                    viewModel.businessListLiveData?.removeObservers(this@EditBusinessFragment)

                    EventBusPoster.updateProfile()

                    pop()
                }
            }

        })
    }

    /**
     * Drives the sequential upload chain. logoPath is always cleared first. If coverPath is still
     * pending, a second upload starts; otherwise the form is sent. Example: with both paths set,
     * the first emission clears logoPath and calls uploadMedia again, and the second clears
     * coverPath and calls sendBusinessRegistration. With only coverPath set, one emission clears
     * it and sends.
     */
    private fun observeMediaResult() {
        viewModel.mediaLiveData?.observe(this, object : Observer<JResMedia> {
            override fun onChanged(t: JResMedia?) {
                requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                    View.GONE


                if (!viewModel.logoPath.isNullOrBlank()) {

                    viewModel.logoPath = null

                    if (!viewModel.coverPath.isNullOrBlank())
                        viewModel.uploadMedia()
                    else
                        sendBusinessRegistration()
                } else if (!viewModel.coverPath.isNullOrBlank()) {
                    viewModel.coverPath = null
                    sendBusinessRegistration()
                }
            }
        })
    }

    /**
     * Any emission of businessLiveData closes the screen, whatever its content.
     */
    private fun observeFinished() {
        viewModel.businessLiveData?.observe(this, object : Observer<ir.welveto.app.models.JBusiness> {
            override fun onChanged(t: ir.welveto.app.models.JBusiness?) {

                pop()

            }
        })
    }

    /**
     * Registered anew for each delete request and removed after the first emission, so each
     * deletion is handled exactly once. mediaHash is compared against the avatar first and then
     * against the first media item. A match on the media item empties the whole media list, not
     * just that entry.
     */
    private fun observeMediaRemoval(mediaHash: String) {
        viewModel.mediaRepository?.statusLiveData?.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                        View.GONE

                    if (mediaHash == viewModel.businessDetail?.avatar?.hash) {
                        viewModel.businessDetail?.avatar = null
                        // Besides the in-memory detail, cached avatars are cleared, and the avatar
                        // view is reloaded through ImageLoader.load with no URL.
                        viewModel.settingsRepository.clearAvatars()
                        ImageLoader.load(
                            context!!,
                            requireView().findViewById<ImageView>(R.id.avatar_image)
                        )

                    } else if (mediaHash == viewModel.businessDetail?.media?.get(0)?.hash) {
                        viewModel.businessDetail?.media?.removeAll {
                            true
                        }
                        ImageLoader.load(
                            context!!,
                            requireView().findViewById<ImageView>(R.id.cover_image)
                        )
                    }
                } else {
                    // A false or null status keeps the current images and only reports the failure
                    // and hides the overlay.
                    showToastRes(R.string.create_post_err_post_media_remove)
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                        View.GONE
                }
                viewModel.mediaRepository?.statusLiveData?.removeObservers(this@EditBusinessFragment)
            }

        })
    }

    /**
     * Each tag list replaces the tag view's content. A tap on a tag's close icon removes the
     * service at that index, and loadTags then rebuilds the list, which comes back through this
     * same observer.
     */
    private fun observeTags() {
        viewModel.tagsLiveData?.observe(this, object : Observer<ArrayList<TagItem>> {
            override fun onChanged(t: ArrayList<TagItem>?) {
                requireView().findViewById<MyTagView>(R.id.tagView).updateTags(t!!, false, true,
                    TagViewColorData()) { index ->
                    viewModel.removeService(index)
                    viewModel.loadTags(getLocalizedString(R.string.icon_close_circle_fill))
                }

            }
        })
    }

    /**
     * Copies the loaded detail into the views and into the session store. The cover image is
     * loaded only when media exists; the avatar request is built even when its hash is null.
     */
    private fun populateForm() {

        if (viewModel.businessDetail?.media?.isNotEmpty() == true) {

            ImageLoader.buildRequest(context!!, viewModel.businessDetail?.media?.get(0)?.hash?.toMediaUrl())
                .into(requireView().findViewById<ImageView>(R.id.cover_image)
                )
        }
        ImageLoader.buildRequest(context!!, viewModel.businessDetail?.avatar?.hash?.toMediaUrl())
            .into(requireView().findViewById<ImageView>(R.id.avatar_image)
            )

        requireView().findViewById<MyEditTextWithError>(R.id.et_business_name)
            .setText(viewModel.businessDetail?.name ?: "")
        // A verified business keeps its name: the field is filled but locked.
        if (viewModel.businessDetail?.isVerified == true)
            requireView().findViewById<MyEditTextWithError>(R.id.et_business_name).disableInput()

        // The session location is rebuilt from the detail. This lets validateLocation pass without
        // a new pick, and lets the location screen open at the saved place.
        viewModel.sessionStore.location = viewModel.buildLocationData()

        requireView().findViewById<MyEditTextWithError>(R.id.et_location).editText.setText(
            cityRegionLabel(viewModel.sessionStore.locationData)
        )

        requireView().findViewById<MyEditTextWithError>(R.id.et_address).editText.setText(
            viewModel.businessDetail?.address ?: ""
        )

        requireView().findViewById<MyEditTextWithError>(R.id.et_phone_number).editText.setText(
            viewModel.businessDetail?.phoneNumber ?: ""
        )

        // Services are replaced, not merged, so tags from an earlier visit do not linger. A detail
        // without services leaves the list empty.
        viewModel.sessionStore.services.clear()
        viewModel.sessionStore.services.addAll(viewModel.businessDetail?.services ?: ArrayList())

        viewModel.loadTags(getLocalizedString(R.string.icon_close_circle_fill))

        requireView().findViewById<MyEditTextWithError>(R.id.et_description).editText.setText(
            viewModel.businessDetail?.description ?: ""
        )

        // The national code comes from the current user, not from the business. When present it is
        // shown and locked; when null the field stays editable and optional.
        viewModel.settingsRepository.currentUser?.nationalCode?.let {
            requireView().findViewById<MyEditTextWithError>(R.id.et_national_code).editText.setText(
                it
            )
            requireView().findViewById<MyEditTextWithError>(R.id.et_national_code).disableInput()
        }
    }

    /**
     * The view model is prepared before the push. The arguments carry this class's name and the
     * isSubmitted flag for ServiceSelectionFragment to read. Changes come back as an
     * UPDATE_BUSINESS_FIELD event.
     */
    private fun openServiceSelection() {
        val fragment = ServiceSelectionFragment()
        val arg = Bundle()
        this.viewModel.prepareServiceSelection()
        arg.putString(
            "bundle_key_rate_previous_frag_complete_name",
            EditBusinessFragment::class.java.name
        )
        arg.putBoolean("bundle_key_boolean", this.viewModel.isSubmitted())
        fragment.arguments = arg

        push(fragment)
    }

    private fun setupAppBarListener() {
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
            .addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                    // verticalOffset runs from 0 (expanded) down to minus totalScrollRange
                    // (collapsed). The nav bar fades in once less than a fifth of the range
                    // remains visible. Example: with a range of 500, the threshold is 100, so it
                    // appears once the offset drops below -400 and fades out again above that
                    // point.
                    if (appBarLayout.totalScrollRange + verticalOffset < appBarLayout.totalScrollRange / 5) {
                        if (!navBarAnimating) {
                            if (requireView().findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container).visibility == View.GONE) {
                                navBarAnimating = true
                                YoYo.with(Techniques.FadeIn)
                                    .withListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator?) {
                                            navBarAnimating = false
                                        }

                                        // Visibility is set at the start of the fade-in so the
                                        // animation is visible. The view null check skips this if
                                        // the fragment's view is already gone when the callback
                                        // runs.
                                        override fun onAnimationStart(animation: Animator?) {
                                            if (view?.findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container) != null) {
                                                requireView().findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container).visibility =
                                                    View.VISIBLE
                                            }

                                        }
                                    })
                                    .duration(500L).repeat(0)
                                    .playOn(
                                        requireView().findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container)
                                    )
                            }
                        }
                    } else {
                        if (!navBarAnimating) {
                            if (view?.findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container)?.visibility == View.VISIBLE) {
                                navBarAnimating = true
                                YoYo.with(Techniques.FadeOut)
                                    .withListener(object : AnimatorListenerAdapter() {

                                        // GONE is applied only after the fade-out ends. The flag
                                        // is cleared even when the view no longer exists, so later
                                        // offsets can animate again.
                                        override fun onAnimationEnd(animation: Animator?) {
                                            if (view?.findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container) != null)
                                                requireView().findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container).visibility =
                                                    View.GONE

                                            navBarAnimating = false
                                        }
                                    })
                                    .duration(500L).repeat(0)
                                    .playOn(
                                        requireView().findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container)
                                    )
                            }
                        }
                    }
                }

            })
    }


    /**
     * Validation runs first. With no pending photo the form is sent straight away. Otherwise only
     * the upload starts, and observeMediaResult sends the form once every path has been uploaded.
     */
    private fun validateAndSubmit() {

        if (!validateAll())
            return

        //upload pending photos if exists
        if (viewModel.coverPath.isNullOrBlank() && viewModel.logoPath.isNullOrBlank()) {
            sendBusinessRegistration()
            return
        } else {
            viewModel.uploadMedia()
        }

        requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
            View.VISIBLE

    }

    /**
     * Checks the trimmed text against the optional minimum length and type. On failure it focuses
     * the field and shows its error; on success it hides any earlier error.
     */
    private fun validateField(
        field: MyEditTextWithError,
        minLength: Int? = null,
        validationType: ValidationType? = null
    ): Boolean {
        if (!validateText(
                text = field.trim,
                minLength = minLength,
                validationType = validationType
            )
        ) {
            field.requestFocus()
            field.setErrorVisibility(true)
            return false
        }
        field.setErrorVisibility(false)
        return true
    }

    /**
     * The non-short-circuit and runs every check, so all invalid fields show their errors at once,
     * and the last failing field keeps focus. The name is checked twice, for a length of at least
     * 3 and for the NAME pattern. The national code is checked only when filled, which makes it
     * optional but numeric when given.
     */
    private fun validateAll(): Boolean {
        var isValid: Boolean = true
        isValid = validateField(
            field = requireView().findViewById(R.id.et_business_name),
            minLength = 3
        )
        isValid =
            isValid and validateField(
                field = requireView().findViewById(R.id.et_business_name),
                validationType = ValidationType.NAME
            )
        if (!requireView().findViewById<MyEditTextWithError>(R.id.et_national_code)
                .editText.text.isNullOrBlank()
        ) {
            isValid =
                isValid and validateField(
                    field = requireView().findViewById(R.id.et_national_code),
                    minLength = 1,
                    validationType = ValidationType.NUMERIC
                )
        }
        isValid = isValid and validateLocation() and hasBusinessFields()
        return isValid
    }

    /**
     * Only a missing session location counts as invalid. This sets the error text and shows it on
     * the location field.
     */
    private fun validateLocation(): Boolean {
        if (viewModel.sessionStore.locationData == null) {
            requireView().findViewById<MyEditTextWithError>(R.id.et_location)
                .setErrorText(getLocalizedString(R.string.register_err_select_location_data))
            requireView().findViewById<MyEditTextWithError>(R.id.et_location)
                .setErrorVisibility(true)
            return false
        }
        return true
    }

    /**
     * The check reads the application dictionary's businessFields, not the services chosen in the
     * session. A null or empty list blocks submission with a toast.
     */
    private fun hasBusinessFields(): Boolean {
        val businessFields =
            (activity?.application as MyApplication).dictionary.businessFields
        if (businessFields.isNullOrEmpty()) {
            showToast(getLocalizedString(R.string.register_err_business_field))
            return false
        }
        return true
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_edit_business
    }

    override fun getTitleRes(): Int {
        return R.string.title_edit_business
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_edit_business
    }

    /**
     * Order matters here. The picker and the observers are attached before setupViews and before
     * reloadBusinesses, so no result arrives while nobody is listening. Without a selected
     * business the screen pops; otherwise its id becomes mediaTitle.
     */
    override fun resetShowcase() {
        super.resetShowcase()

        eventListener = CameraGalleryPicker(this)

        observeBusinessDetail()
        observeMediaResult()
        observeBusinessUpdate()
        observeTags()
        observeFinished()

        setupViews()

        if (viewModel.sessionStore.selectedBusiness != null)
            viewModel.mediaTitle = viewModel.sessionStore.selectedBusiness?.id ?: ""
        else
            pop()

        requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
            View.VISIBLE
        viewModel.reloadBusinesses()
    }

    /**
     * Handles results posted by other screens and by the media picker. Most branches remove their
     * sticky event so it is not handled again.
     */
    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)

        when (event.type) {
            MessageType.UPDATE_BUSINESS_FIELD -> {
                removeSticky(event)
                viewModel.loadTags(getLocalizedString(R.string.icon_close_circle_fill))
            }
            // The last photo path goes into logoPath or coverPath according to which button last
            // set isEditing, and the preview is shown at once.
            MessageType.LAST_PHOTO_PATH_INIT -> {
                if (viewModel.isEditing) {

                    viewModel.logoPath = appHelper.lastPhotoPath

                } else {

                    viewModel.coverPath = appHelper.lastPhotoPath
                }
                loadPhotoPreviews()
            }
            // Deleting a photo that was picked but not yet uploaded clears only the matching
            // pending path and reloads the view that showed it. A path matching neither field
            // changes nothing.
            MessageType.DELETE_MEDIA_FILE_BY_PATH -> {
                val pathToRemove = event.input as String

                if (pathToRemove == viewModel.coverPath) {
                    viewModel.coverPath = null
                    ImageLoader.load(
                        context!!,
                        requireView().findViewById<ImageView>(R.id.avatar_image)
                    )
                } else if (pathToRemove == viewModel.logoPath) {
                    viewModel.logoPath = null
                    ImageLoader.load(
                        context!!,
                        requireView().findViewById<ImageView>(R.id.cover_image)
                    )
                }

                removeSticky(event)
            }
            // A photo already on the server is deleted by hash while the overlay blocks the
            // screen. observeMediaRemoval applies the result to the detail and the images.
            MessageType.DELETE_MEDIA_BY_HASH -> {
                val mediaHash = event.input as String

                viewModel.deleteMediaByHash(mediaHash)
                requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                    View.VISIBLE
                observeMediaRemoval(mediaHash)
                removeSticky(event)
            }
            else -> {}
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
