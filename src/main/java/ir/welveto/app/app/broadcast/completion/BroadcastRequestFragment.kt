/*
 * Builds the broadcast request form and keeps its choices in the view model, so they survive
 * rebinding of the views. resetShowcase wires the rows and observers, loads the prepare data and
 * schedules the showcase. Bus events from the service and media pickers update the view model and
 * rebind the matching row. submit validates locally and asks the view model to send. The observed
 * result then either shows an error toast or replaces this screen with the completion fragment.
 */
package ir.welveto.app.app.broadcast.completion

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.squareup.picasso.Picasso
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.eventmap.ServiceSelectionFragment
import ir.welveto.app.app.events.media.CameraGalleryPicker
import ir.welveto.app.app.fragmentmap.ShowcaseProvider
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JBroadcastComletion
import ir.welveto.app.models.JService
import ir.welveto.app.models.view.MediaFile
import ir.welveto.app.util.cityRegionLabel
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.io.File

/**
 * The request form sent to many businesses at once: a service, the user's location, a description
 * and an optional image. A sent request is followed by BroadcastCompletionFragment.
 */
class BroadcastRequestFragment : BaseFragment() {

    /**
     * Lazy, so the view model is looked up on first use rather than when the fragment is
     * constructed.
     */
    private val viewModel: BroadcastRequestViewModel by lazy {
        getViewModel<BroadcastRequestViewModel>()
    }

    companion object {
        /**
         * The service is stored under "bundle_key_service", even when null, and resetShowcase
         * reads it back.
         */
        fun newInstance(service: JService? = null) = BroadcastRequestFragment().apply {
            arguments = Bundle().apply { putParcelable("bundle_key_service", service) }
        }

        /**
         * Same as newInstance with no preselected service.
         */
        fun create() = newInstance()
    }

    /**
     * requireView throws before the view exists or after it is destroyed, so find suits only code
     * that runs during the view's lifetime.
     */
    private fun <T : View> find(id: Int): T = requireView().findViewById(id)

    override fun getLayoutId(): Int = R.layout.fragment_broadcast_request

    override fun getScreenNameRes(): Int = R.string.screen_broadcast_request

    override fun getTitleRes(): Int = R.string.title_broadcast_request

    /**
     * Setup happens in resetShowcase instead of here.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {}

    override fun resetShowcase() {
        super.resetShowcase()
        // A new picker is made on each call; the image row's click below goes through it.
        eventListener = CameraGalleryPicker(this)
        // Only an empty service takes the argument, so a service picked later is not overwritten
        // when this setup runs again.
        if (viewModel.service == null) viewModel.service = arguments?.getParcelable("bundle_key_service")
        // Replaces location with the stored one, or with null when the stored one has no region.
        viewModel.refreshUserLocation()
        bindService()
        bindLocation()
        bindImage()
        find<ConstraintLayout>(R.id.cvg_service).setOnClickListener {
            // The selection screen gets this class's name. onMessageEvent takes the chosen service
            // from a SERVICE_SELECTED_STICKY event.
            push(ServiceSelectionFragment.newInstance(BroadcastRequestFragment::class.java.name))
        }
        find<ConstraintLayout>(R.id.cvg_location).setOnClickListener {
            (activity as MainActivity).requestLocationPermission {
                // The location given by the permission callback is kept and the row is rebound at
                // once.
                viewModel.location = it
                bindLocation()
            }
        }
        find<ConstraintLayout>(R.id.cvg_image).setOnClickListener {
            // The current image, if there is one, is passed as a MediaFile so the picker knows it.
            eventListener?.checkPermissionAndDisplayMediaSelection(viewModel.imagePath?.let { MediaFile(path = it) })
        }
        find<TextView>(R.id.btn_submit).setOnClickListener { submit() }
        observePrepare()
        observeResult()
        viewModel.loadRequestPrepare()
        // Kept in pendingAction and posted to mainHandler, so the showcase appears one second
        // after setup.
        pendingAction = Runnable {
            displayShowcase(ShowcaseProvider.ShowcaseScenario.CHAT_BROADCAST_FRAGMENT, onShowcaseDisplayed = {})
        }
        mainHandler.postDelayed(pendingAction!!, 1000)
    }

    private fun bindService() {
        // Shows the "select service" text while no service is chosen.
        find<TextView>(R.id.tv_service).text = viewModel.service?.name ?: getLocalizedString(R.string.broadcast_select_service)
    }

    private fun bindLocation() {
        find<TextView>(R.id.tv_location).text =
            viewModel.location?.cityRegionLabel ?: getLocalizedString(R.string.broadcast_select_location)
    }

    private fun bindImage() {
        val image = find<ImageView>(R.id.img_request)
        val path = viewModel.imagePath
        // A null or blank path clears the image; any other path is loaded from the local file by
        // Picasso.
        if (path.isNullOrBlank()) image.setImageDrawable(null) else Picasso.get().load(File(path)).into(image)
    }

    private fun submit() {
        // Trimmed, so a description made only of spaces counts as empty.
        val description = find<MyEditTextWithError>(R.id.description_edit_text).text.trim()
        // The checks run in order and only the first missing item is reported. With neither a
        // service nor a location, only the service toast appears.
        when {
            viewModel.service == null -> showToastRes(R.string.broadcast_select_service)
            viewModel.location == null -> showToastRes(R.string.broadcast_select_location)
            description.isEmpty() -> showToastRes(R.string.err_empty_input)
            else -> viewModel.submitRequest(description)
        }
    }

    private fun observePrepare() {
        viewModel.chatRepo.prepareLiveData.observe(this, Observer {
            if (it is ApiResult.Success) {
                // The setter wraps each sample, so ["a", "b"] shows as "(a) (b)"; a null list
                // shows an empty text.
                viewModel.samples = it.response.result?.samples
                find<TextView>(R.id.tv_samples).text = viewModel.samples?.joinToString(" ") ?: ""
            }
        })
    }

    private fun observeResult() {
        // The repository keeps the last result, so an old one must not open the completion again.
        viewModel.requestResult.value = null
        viewModel.requestResult.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> makeVisible(find<ConstraintLayout>(R.id.transparent_progress_layout_container))
                is ApiResult.Success -> {
                    gone(find<ConstraintLayout>(R.id.transparent_progress_layout_container))
                    // A success without a result only hides the progress and stays on this screen.
                    val result = it.response.result ?: return@Observer
                    // Copies the animation, count, action and text fields of the result into the
                    // completion model.
                    replace(BroadcastCompletionFragment.newInstance(JBroadcastComletion(
                        result.animationSending, result.animationSent, result.animationSentCount,
                        result.animationSendingCount, result.nextActions, result.title,
                        result.titleSent, result.description
                    )))
                }
                is ApiResult.Error -> {
                    gone(find<ConstraintLayout>(R.id.transparent_progress_layout_container))
                    showToast(it.message)
                }
                else -> {}
            }
        })
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            MessageType.SERVICE_SELECTED_STICKY -> {
                // The sticky event is removed once handled, so the same selection is not applied
                // again later.
                removeSticky(event)
                // The cast expects the event input to be a JService; any other type throws.
                viewModel.service = event.input as JService
                bindService()
            }
            MessageType.LAST_PHOTO_PATH_INIT -> {
                // The picked path is read from appHelper.statusMessage, not from the event.
                viewModel.imagePath = appHelper.statusMessage
                bindImage()
                removeSticky(event)
            }
            MessageType.DELETE_MEDIA_FILE_BY_PATH -> {
                // Deleting the media clears both the stored path and the image view.
                viewModel.imagePath = null
                bindImage()
                removeSticky(event)
            }
            else -> {}
        }
    }
}
