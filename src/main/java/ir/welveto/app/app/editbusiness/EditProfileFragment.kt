/*
 * Screen that edits the business alias, an optional refer code and the avatar. Submit validates
 * the alias, then either sends the profile at once or first uploads the picked avatar; the media
 * observer chains the profile update once the upload emits. When the user response arrives, the
 * user is stored, a profile update is broadcast and the screen leaves by pop or returns to the
 * main profile flow. Picked or deleted images arrive as sticky message events that set
 * viewModel.currentFilePath, which decides both the preview source and whether an upload happens.
 * When opened from splash, back is blocked until a save succeeds.
 */
package ir.welveto.app.app.editbusiness

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.squareup.picasso.Picasso
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.EventTracker.EventType
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessregister.ProfileFragment
import ir.welveto.app.app.events.media.CameraGalleryPicker
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.ValidationType
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.validateField
import ir.welveto.app.models.view.MediaFile
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.fromMobileServerFormat
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.invisible
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toEnglishNum
import ir.welveto.app.util.toMediaUrl
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File

class EditProfileFragment : BaseFragment(), BaseFragment.BackHandler {

    private val viewModel: EditProfileViewModel by viewModel()


    /**
     * Any emission on the media LiveData, whatever its content, hides the overlay and sends the
     * profile, so updateUser runs only after the avatar upload has answered.
     */
    private fun observeMediaResponse() {
        viewModel.mediaResponseLiveData?.observe(this, Observer {
            requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility = View.GONE
            submitProfile()
        })
    }

    /**
     * A blank currentFilePath means nothing new was picked, so the server avatar is loaded by its
     * hash; otherwise the local file is previewed with Picasso, fitted and center-cropped.
     */
    private fun loadAvatarImage() {
        if (viewModel.currentFilePath.isNullOrBlank()) {
            ImageLoader.buildRequest(
                context!!,
                appHelper.business?.avatar?.hash?.toMediaUrl()
            )
                .into(requireView().findViewById<ImageView>(R.id.avatar_image))
        } else {
            val requestCreator = Picasso.get().load(File(viewModel.currentFilePath))
            requestCreator.fit()
            requestCreator.centerCrop()
            requestCreator.into(requireView().findViewById<ImageView>(R.id.avatar_image))
        }
    }

    /**
     * The overlay stays visible until observeUserResponse hides it; the refer code goes through
     * toEnglishNum before it is sent.
     */
    private fun submitProfile() {
        requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility = View.VISIBLE

        viewModel.updateUser(
            requireView().findViewById<MyEditTextWithError>(R.id.et_alias).text,
            requireView().findViewById<MyEditTextWithError>(R.id.et_refer_code).text.toEnglishNum()
        )
    }

    /**
     * The overlay is hidden on every emission, but a null response does nothing else and the
     * screen stays open.
     */
    private fun observeUserResponse() {
        viewModel.userResponseLiveData?.observe(this, Observer {

            requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility = View.GONE
            it?.let {

                // The register event is tracked only on the first-run path, with the stored token
                // or an empty string as its value.
                if (isFromSplash()) {
                    EventTracker(fragmentContext!!).trackEvent(
                        EventType.REGISTER,
                        mapOf(
                            getString(R.string.key_event_mobile) to (appHelper.token ?: "")
                        )
                    )
                }

                (activity as MainActivity).setBackBlocked(false)
                // the edit renamed the user's own page: kept as log in keeps it
                it.result?.user?.let { user -> viewModel.userRepo.saveUser(user); viewModel.userRepo.setCurrentBusiness(user.businesses.firstOrNull()) }
                // Posted only after the user and current business are saved, so it follows the
                // stored data.
                EventBusPoster.updateProfile()

                // A business with a name leaves by pop. One without a name is sent back to the
                // main profile flow instead.
                val name = appHelper.business?.name

                if (!name.isNullOrEmpty()) {

                    pop()
                } else {
                    navigateBackToMain()
                }
            }
        })
    }

    /**
     * The key must match the one written in newInstance; missing arguments count as false.
     */
    private fun isFromSplash(): Boolean =
        arguments?.getBoolean("bundle_key_is_from_splash", false) ?: false

    /**
     * Invalid input sets the back key listener again and stops. With a picked file only the upload
     * starts here, and submitProfile follows from observeMediaResponse.
     */
    @SuppressLint("CheckResult")
    private fun saveProfile() {

        if (!validateInputs()) {
            setupBackKeyListener()
            return
        }

        if (viewModel.currentFilePath.isNullOrBlank()) {
            submitProfile()
        } else {

            viewModel.uploadAvatar()

            requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility = View.VISIBLE

        }
    }

    /**
     * Inside MainActivity the stack is popped to root and the profile tab is popped to
     * ProfileFragment. From any other activity MainActivity is started with CLEAR_TOP and
     * SINGLE_TOP, so an existing instance is brought forward and the activities above it are
     * closed.
     */
    private fun navigateBackToMain() {
        view?.hideSoftInput()
        if (activity is MainActivity) {
            EventBusPoster.popToRoot()
            replace(ProfileFragment())
            (activity as MainActivity).popToFragment(
                MainActivity.TAB_PROFILE,
                ProfileFragment().javaClass.name
            )
        } else {
            val intent = Intent(activity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            activity?.startActivity(intent)
        }
    }

    /**
     * This shadows the helper of the same name, which is why the helper is called by its full
     * name. The trimmed text is checked; a failure focuses the field and shows its error, and a
     * pass hides it.
     */
    private fun validateField(
        editText: MyEditTextWithError,
        minLength: Int? = null,
        type: ValidationType? = null
    ): Boolean {
        if (!ir.welveto.app.helpers.validateField(editText.trim, minLength, validationType = type)) {
            editText.requestFocus()
            editText.setErrorVisibility(true)
            return false
        }
        editText.setErrorVisibility(false)
        return true
    }

    /**
     * The alias is prefilled from the stored business name, or left empty when there is none.
     */
    private fun setupViews() {

        requireView().findViewById<MyEditTextWithError>(R.id.et_alias).setText(
            viewModel.businessHolder.business?.name ?: ""
        )
        // From splash the back icon and cancel button are hidden and the refer code field is
        // shown.
        if (isFromSplash()) {
            val backIconView = requireView().findViewById<MyIconTextView>(R.id.simple_nav_bar_back_text)
            backIconView.invisible()
            val referCodeEditTextWithError = requireView().findViewById<MyEditTextWithError>(R.id.et_refer_code)
            referCodeEditTextWithError.makeVisible()
            val cancelButton = requireView().findViewById<MyMaterialButton>(R.id.btn_cancel)
            cancelButton.gone()
        }
        loadAvatarImage()


        requireView().findViewById<MyMaterialButton>(R.id.btn_submit).setOnClickListener {
            saveProfile()
        }

        requireView().findViewById<MyMaterialButton>(R.id.btn_cancel).setOnClickListener {
            pop()
        }


        requireView().findViewById<MyLightTextView>(R.id.tv_edit_user_avatar).setOnClickListener {
            // The picker is given the image currently shown: the local path when one was picked,
            // otherwise the server hash of the business avatar.
            eventListener?.checkPermissionAndDisplayMediaSelection(if (viewModel.currentFilePath.isNullOrBlank()) {
                MediaFile(hash=appHelper.business?.avatar?.hash)
            } else {
                MediaFile(path = viewModel.currentFilePath)
            })
        }

        // Both the footer and the progress overlay get an elevation of 5dp.
        ViewCompat.setElevation(
            requireView().findViewById<LinearLayout>(R.id.footer_container),
            5.dpToPxInContext(context!!).toFloat()
        )
        ViewCompat.setElevation(
            requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container),
            5.dpToPxInContext(context!!).toFloat()
        )

        // The mobile number is shown read-only, and only outside the splash path when the stored
        // user has one.
        if (!isFromSplash() && !viewModel.businessHolder.user?.mobile.isNullOrBlank()
        ) {
            val mobileEditTextWithError = requireView().findViewById<MyEditTextWithError>(R.id.et_mobile)
            mobileEditTextWithError.setText(viewModel.businessHolder.user?.mobile?.fromMobileServerFormat()!!)
            mobileEditTextWithError.disableInput()
            mobileEditTextWithError.makeVisible()
        }

    }

    /**
     * A true status clears the stored avatars and blanks the image; any other value shows a toast.
     * Either way the overlay is hidden and this owner's observers are removed, so each delete
     * registers exactly one observer.
     */
    private fun deleteMediaResponse() {
        viewModel.mediaRepo?.statusLiveData?.observe(this, Observer {
            if (it == true) {
                viewModel.userRepo.clearAvatars()
                ImageLoader.buildRequest(context!!, "")
                    .into(requireView().findViewById<ImageView>(R.id.avatar_image))
                requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility = View.GONE
            } else {
                showToastRes(R.string.create_post_err_post_media_remove)
                requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility = View.GONE
            }
            viewModel.mediaRepo?.statusLiveData?.removeObservers(this)
        })
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            // The picked path is read from appHelper.statusMessage, not from the event.
            MessageType.LAST_PHOTO_PATH_INIT -> {
                viewModel.currentFilePath =
                    appHelper.statusMessage
                loadAvatarImage()
                // Removing the sticky event stops it from being delivered again when the fragment
                // subscribes later.
                removeSticky(event)
            }


            // This clears only the local selection; nothing is sent to the server, and the next
            // save skips the upload.
            MessageType.DELETE_MEDIA_FILE_BY_PATH -> {
                viewModel.currentFilePath = null
                ImageLoader.buildRequest(context!!, "")
                    .into(requireView().findViewById<ImageView>(R.id.avatar_image))
                removeSticky(event)
            }


            // A server-side delete by hash; the overlay stays up until deleteMediaResponse sees
            // the status.
            MessageType.DELETE_MEDIA_BY_HASH -> {
                val mediaHash = event.input as String
                viewModel.deleteMediaByHash(mediaHash)
                requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility = View.VISIBLE
                deleteMediaResponse()
                removeSticky(event)
            }

            else -> {

            }
        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container).setBackgroundColor(
            ContextCompat.getColor(
                context!!,
                if (isFromSplash()) R.color.background_grayDark else R.color.background_orange
            )
        )


        // Back is blocked in MainActivity here and unblocked only after a successful user
        // response.
        if (isFromSplash()) {
            setBackHandler(this)
            setupBackKeyListener()
            (activity as MainActivity).setBackBlocked(true)
        }
        eventListener = CameraGalleryPicker(this)

        // Views are set up before the observers are registered, since the observers touch those
        // views.
        setupViews()

        observeMediaResponse()
        observeUserResponse()
    }

    /**
     * The alias must have at least 3 characters before the NAME rule is checked; because of &&,
     * "ab" fails on length and the NAME check never runs, so only one error shows at a time.
     */
    private fun validateInputs(): Boolean {
        val aliasValid = validateField(requireView().findViewById<MyEditTextWithError>(R.id.et_alias), minLength = 3)
        val nameValid = aliasValid && validateField(
            requireView().findViewById<MyEditTextWithError>(R.id.et_alias),
            type = ValidationType.NAME
        )

        return nameValid
    }

    override fun getStatusBarColor(): Int =
        ContextCompat.getColor(
            context!!,
            if (isFromSplash()) R.color.background_grayDark else R.color.background_orange
        )

    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    }

    companion object Factory {

        /**
         * Writes the flag that isFromSplash reads back.
         */
        fun newInstance(isFromSplash: Boolean): EditProfileFragment {
            val editProfileFragment = EditProfileFragment()
            val bundle = Bundle()
            bundle.putBoolean("bundle_key_is_from_splash", isFromSplash)
            editProfileFragment.arguments = bundle
            return editProfileFragment
        }

    }

    override fun getNavigationMode(): Int =
        View.GONE

    override fun getScreenNameRes(): Int =
        R.string.screen_edit_profile

    override fun getLayoutId(): Int =
        R.layout.fragment_edit_profile

    override fun getTitleRes(): Int =
        R.string.title_edit_user

    override fun handleBackPress(): Boolean =
        true

}
