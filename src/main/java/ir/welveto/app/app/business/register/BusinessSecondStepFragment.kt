/*
 * Runs the second step of registering a business. It collects a description, a national code and a
 * phone number, lets the user pick a logo and a cover image, uploads any picked images and then
 * submits the registration object held in the view model's sessionStore. Picked images arrive as
 * message events, which store a local path in coverPath or logoPath depending on isEditing.
 * submitForm writes the fields into the registration and then either submits at once or starts
 * uploads, whose LiveData responses chain into the submission. The business response stores the
 * new business and leaves the screen through the pending onResult callback, or through pop when no
 * callback is set.
 */
package ir.welveto.app.app.business.register

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.squareup.picasso.Picasso

import ir.welveto.app.R
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessregister.BusinessRegisterViewModel
import ir.welveto.app.app.events.media.CameraGalleryPicker
import ir.welveto.app.app.events.media.MediaPicker
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.ValidationType
import ir.welveto.app.helpers.isValidInput
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BBusinessUserRegister
import ir.welveto.app.models.response.JResBusiness
import ir.welveto.app.models.response.JResMedia
import ir.welveto.app.models.view.Icon
import ir.welveto.app.models.view.MediaFile
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.emptyToNull
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.fromMobileServerFormat
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideView
import ir.welveto.app.util.toPersianNum
import ir.welveto.app.util.visible

import kotlinx.android.synthetic.main.fragment_register_business_second_level.*

import java.io.File

class BusinessSecondStepFragment : BaseFragment() {

    /**
     * Scoped to this fragment through ViewModelProviders.of(this), so the paths, isEditing and
     * mediaTitle live in this fragment's view model and survive view recreation.
     */
    private val viewModel: BusinessRegisterViewModel by lazy {
        ViewModelProviders.of(this).get(BusinessRegisterViewModel::class.java)
    }

    companion object {
        /**
         * The id is stored under "bundle_key_business_id", which is the key resetShowcase reads
         * back into viewModel.mediaTitle.
         */
        fun newInstance(businessId: String): BusinessSecondStepFragment {
            val fragment = BusinessSecondStepFragment()
            val arguments = Bundle()
            arguments.putString("bundle_key_business_id", businessId)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun getScreenNameRes(): Int = R.string.screen_new_business_info

    override fun getTitleRes() = R.string.title_business_second_step

    override fun getLayoutId(): Int = R.layout.fragment_register_business_second_level

    override fun getSoftInputMode() = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    override fun resetShowcase() {
        super.resetShowcase()
        eventListener = CameraGalleryPicker(this)
        if (arguments != null) {
            viewModel.mediaTitle = arguments!!.getString("bundle_key_business_id")
        }
        // The media and business observers are registered here, so upload and submission responses
        // are only handled after this method has run.
        observeMedia()
        observeBusiness()
    }

    override fun initViews(view: View, bundle: Bundle?) {
        setupViews()
    }

    /**
     * ON DESTROY VIEW
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * SETUP VIEWS
     */
    private fun setupViews() {
        androidx.core.view.ViewCompat.setElevation(footer_container, dpToPxInContext(5, context!!).toFloat())
        androidx.core.view.ViewCompat.setElevation(transparent_progress_layout_container, dpToPxInContext(5, context!!).toFloat())
        change_logo_text.setOnClickListener {
            // isEditing false means the next picked photo path goes into coverPath and is shown in
            // avatar_image (see onMessageEvent and loadImage).
            viewModel.isEditing = false
            YoYo.with(Techniques.SlideOutDown)
                .duration(500)
                .repeat(1)
                .repeatMode(ValueAnimator.REVERSE)
                .playOn(change_logo_text)
            // Offers the current pick as the existing file: a local coverPath if one is set,
            // otherwise the hash of the business avatar already on the server.
            eventListener?.checkPermissionAndDisplayMediaSelection(
                file = if (!viewModel.coverPath.isNullOrBlank())
                    MediaFile(path = viewModel.coverPath)
                else
                    MediaFile(hash = viewModel.businessDetail?.avatar?.hash)
            )
        }
        change_cover_container.setOnClickListener {
            // isEditing true routes the next picked path into logoPath, which loadImage shows in
            // cover_image.
            viewModel.isEditing = true
            YoYo.with(Techniques.TakingOff)
                .duration(500)
                .repeat(1)
                .repeatMode(ValueAnimator.REVERSE)
                .playOn(change_cover_container)
            // Falls back to the first server-side media hash and passes null when there is neither
            // a local pick nor any media. The wide ratio is used only for this image.
            eventListener?.checkPermissionAndDisplayMediaSelection(
                file = if (!viewModel.logoPath.isNullOrBlank())
                    MediaFile(path = viewModel.logoPath)
                else if (!viewModel.businessDetail?.media.isNullOrEmpty())
                    MediaFile(hash = viewModel.businessDetail?.media?.get(0)?.hash)
                else null,
                ratio = MediaPicker.wideRatio
            )
        }

        submit_button.setOnClickListener { submitForm() }
        // A pending onResult callback takes the place of the back navigation, so pop runs only
        // when no callback is set.
        cancel_button.setOnClickListener { if (!runPendingCallback()) pop() }

        description_edit_text.editText.setSingleLine(false)
        description_edit_text.editText.maxLines = 3

        // If there's a mobile number, offer to use it as the phone number
        if (!appHelper.token.isNullOrBlank()) {
            // A non-blank token is converted with fromMobileServerFormat and offered as the phone
            // number. The dialog only fills the field if the user accepts.
            showPhoneDialog(appHelper.token?.fromMobileServerFormat()!!)
        }
        val user = appHelper.user
        // A user who already has a national code never sees the field. Because it then stays
        // empty, validateNationalCode accepts it and the body gets a null nc.
        if (!user?.nationalCode.isNullOrBlank()) {
            hideView(national_code_edit_text)
        }

        // Caps input at 10 characters. Validation itself only requires numeric text with a minimum
        // length of 1.
        national_code_edit_text.editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
    }

    /**
     * OBSERVE MEDIA UPLOAD
     */
    private fun observeMedia() {
        // Each upload response finishes one image. With both paths set, the first response clears
        // logoPath and calls uploadMedia again, and the second clears coverPath and submits. With
        // only one path set, a single response clears it and submits.
        viewModel.mediaLiveData?.observe(this, Observer<JResMedia> {
            transparent_progress_layout_container.gone()

            if (!viewModel.logoPath.isNullOrBlank()) {
                viewModel.logoPath = null
                if (viewModel.coverPath.isNullOrBlank()) submitBusiness()
                else viewModel.uploadMedia()
            } else if (!viewModel.coverPath.isNullOrBlank()) {
                viewModel.coverPath = null
                submitBusiness()
            }
        })
    }

    /**
     * Adds a one-shot observer for a single deletion: the observer removes itself after the first
     * status it receives, whether that status is success or failure.
     */
    private fun observeMediaRemoval(hash: String) {
        viewModel.mediaRepository?.statusLiveData?.observe(this, Observer<Boolean> {
            if (it == true) {
                transparent_progress_layout_container.gone()
                // The hash decides which image was deleted. An avatar match also clears the
                // avatars kept in settingsRepository, and a match with the first media entry
                // empties the whole media list.
                if (hash == viewModel.businessDetail?.avatar?.hash) {
                    viewModel.businessDetail?.avatar = null
                    viewModel.settingsRepository.clearAvatars()
                    ImageLoader.load(
                        context!!,
                        avatar_image
                    )
                } else if (hash == viewModel.businessDetail?.media?.get(0)?.hash) {
                    viewModel.businessDetail?.media?.removeAll { true }
                    ImageLoader.load(context!!, cover_image)
                }

            } else {
                showToastRes(R.string.create_post_err_post_media_remove)
                transparent_progress_layout_container.gone()
            }
            viewModel.mediaRepository?.statusLiveData?.removeObservers(this)
        })
    }

    /**
     * OBSERVE BUSINESS
     */
    private fun observeBusiness() {
        // Responses without a business are ignored, which leaves the observer attached so a later
        // response can still complete the step.
        viewModel.businessListLiveData?.observe(this, Observer<JResponse<JResBusiness>> { response ->
            transparent_progress_layout_container.gone()
            if (response?.result?.business != null) {
                viewModel.sessionStore.selectedBusiness = response.result!!.business
                // Removed before the profile update and navigation so that a repeated emission
                // cannot store the business or navigate twice.
                viewModel.businessListLiveData?.removeObservers(this)
                EventBusPoster.updateProfile()
                if (!runPendingCallback()) pop()
            }
        })
    }

    /**
     * FILL LOGO OR COVER
     */
    private fun loadImage() {
        // isEditing chooses both the source path and the target view: true loads logoPath into
        // cover_image, and false loads coverPath into avatar_image.
        Picasso.get().load(File(if (viewModel.isEditing) viewModel.logoPath else viewModel.coverPath))
            .fit()
            .centerCrop()
            .into(if (viewModel.isEditing) cover_image else avatar_image)
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)

        when (event.type) {
            // Sent after a photo is picked. The path is read from appHelper.lastPhotoPath and not
            // from the event.
            MessageType.LAST_PHOTO_PATH_INIT -> {
                if (viewModel.isEditing)
                    viewModel.logoPath = appHelper.lastPhotoPath
                else viewModel.coverPath = appHelper.lastPhotoPath
                loadImage()
            }

            MessageType.DELETE_MEDIA_FILE_BY_PATH -> {
                // Delete session saved-instance image
                val filePath = event.input as String
                // A path is cleared only when it equals a currently picked local path, and the
                // matching preview is reloaded. Non-matching paths are ignored, but the sticky
                // event is still removed.
                if (filePath == viewModel.coverPath) {
                    viewModel.coverPath = null
                    ImageLoader.load(context!!, avatar_image)
                } else if (filePath == viewModel.logoPath) {
                    viewModel.logoPath = null
                    ImageLoader.load(context!!, cover_image)
                }
                removeSticky(event)
            }

            // Server-side deletion: the progress overlay stays visible until observeMediaRemoval
            // receives the repository status.
            MessageType.DELETE_MEDIA_BY_HASH -> {
                // Delete uploaded image and clear current view
                val hash = event.input as String
                viewModel.deleteMediaByHash(hash)
                transparent_progress_layout_container.visible() // Show progress ui

                observeMediaRemoval(hash)
                removeSticky(event)
            }
            else -> {}
        }
    }

    /**
     * SUBMIT FORM
     */
    private fun submitForm() {
        // Nothing happens when the national code is invalid or no registration exists in
        // sessionStore, because fillRequestBody and submitBusiness both work on that object.
        if (validateNationalCode() && viewModel.sessionStore.registration != null) {
            fillRequestBody()
            // Uploads go first when any local path is set. The media observer then calls
            // submitBusiness once the last pending path has been cleared.
            if (viewModel.coverPath.isNullOrBlank() && viewModel.logoPath.isNullOrBlank()) {
                submitBusiness()
            } else {
                viewModel.uploadMedia()
                transparent_progress_layout_container.visible() // Show progress ui
            }
        }

    }

    /**
     * FILL REQUEST BODY
     */
    private fun fillRequestBody(): BBusinessUserRegister? {
        // Mutates the shared registration in place rather than building a new body, so
        // submitBusiness later sends these values. Blank inputs become null through emptyToNull.
        return if (viewModel.sessionStore.registration != null) viewModel.sessionStore.registration!!.apply {
            dc = description_edit_text.text.emptyToNull()
            nc = national_code_edit_text.text.emptyToNull()
            pn = phone_number_edit_text.text.toString().emptyToNull()
            // bi takes the business id passed to newInstance, while sb and referCode are always
            // reset to null.
            bi = viewModel.mediaTitle
            sb = null
            referCode = null
        } else null
    }

    /**
     * SUBMIT BUSINESS
     */
    private fun submitBusiness() {
        transparent_progress_layout_container.visible() // Show progress ui
        // Sends the same sessionStore.registration that fillRequestBody filled. The result arrives
        // through businessListLiveData in observeBusiness.
        viewModel.submitRegistration(viewModel.sessionStore.registration)
    }

    /**
     * VALIDATE FIELD
     */
    private fun validateField(editText: MyEditTextWithError, minLength: Int?, type: ValidationType): Boolean {
        // On failure this field takes focus and shows its error. On success any earlier error is
        // hidden.
        if (!isValidInput(editText.trim, minLength, validationType = type)) {
            editText.requestFocus()
            editText.setErrorVisibility(true)
            return false
        } else editText.setErrorVisibility(false)
        return true
    }

    /**
     * VALIDATE NATIONAL CODE
     */
    private fun validateNationalCode(): Boolean {
        // An empty national code is treated as valid, because the field is optional.
        if (!national_code_edit_text.editText.text.isNullOrBlank())
            return validateField(editText = national_code_edit_text, minLength = 1, type = ValidationType.NUMERIC)
        return true
    }

    private fun showPhoneDialog(phone: String) {
        val dialogBuilder = ThemedDialog.Builder(context!!)
        dialogBuilder.setIcon(Icon(getLocalizedString(R.string.icon_info), ContextCompat.getColor(context!!, R.color.background_blue)))
        dialogBuilder.setTitle(getLocalizedString(R.string.register_second_step_title_mobile_as_phone_dialog))
        val message = getLocalizedString(R.string.register_second_step_msg_mobile_as_phone_dialog)
        // Only the displayed message uses Persian digits. The accept button writes the original
        // phone string into the field.
        val persianPhone = phone.toPersianNum()
        dialogBuilder.setMessageText(
            fillPlaceholders(
                message,
                persianPhone
            )
        )
        dialogBuilder.setPositiveButton(getLocalizedString(R.string.act_accept_secondary)) { dialogInterface, _ ->
            phone_number_edit_text?.setText(phone)
            dialogInterface.dismiss()
        }
        dialogBuilder.setNegativeButton(getLocalizedString(R.string.act_cancel_secondary)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        dialogBuilder.setCancelable(true)
        val dialog = dialogBuilder.create()
        dialog?.show()
    }

    /**
     * RUN PENDING CALLBACK
     */
    private fun runPendingCallback(): Boolean {
        // onResult is called with this fragment and is left set, so every later call to
        // runPendingCallback invokes it again.
        if (viewModel.sessionStore.onResult != null) {
            viewModel.sessionStore.onResult!!(this@BusinessSecondStepFragment)
            return true
        }
        return false
    }
}
