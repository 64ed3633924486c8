/*
 * A bottom sheet offering gallery and camera, plus delete and location options when its arguments
 * ask for them. Every option posts an event through EventBusPoster and dismisses the sheet.
 * newInstance packs the arguments, setupViews copies them into the view model, and only then does
 * setupOptions read them to choose the title and wire the listeners, so that order must hold.
 */
package ir.welveto.app.app.events.media

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BottomSheetBaseFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.util.makeVisible

class MediaSelectionFragment : BottomSheetBaseFragment() {

    /**
     * Created on first access in setupViews and scoped to this fragment.
     */
    val viewModel by lazy {
        ViewModelProviders.of(this).get(MediaSelectionViewModel::class.java)
    }

    override fun getLayoutResId(): Int = R.layout.fragment_p_photo_input_selection
    override fun setupViews(view: View, savedInstanceState: Bundle?) {

        // These keys must match the ones written in newInstance. Missing arguments leave the path
        // and hash null and pickLocation false.
        viewModel.mediaFilePath = arguments?.getString("bundle_key_media_file_path", null)
        viewModel.mediaHash = arguments?.getString("bundle_key_media_hash", null)
        viewModel.pickLocation = arguments?.getBoolean("bundle_key_pick_location", false) ?: false

        setupOptions()
    }

    private fun setupOptions() {


        // The selection title appears only when both path and hash are blank. For example, a null
        // path with hash "abc" gives the replacement title.
        setFragmentTitle(getResolvedString(when {
            viewModel.mediaFilePath.isNullOrBlank() -> {
                when {
                    viewModel.mediaHash.isNullOrBlank() -> {
                        R.string.title_photo_selection
                    }
                    else -> {
                        R.string.title_photo_replacement
                    }
                }
            }
            else -> {
                R.string.title_photo_replacement
            }
        }))

        requireView().findViewById<LinearLayout>(ResourceIds.select_from_gallery_container).setOnClickListener {
            EventBusPoster.openGallery()
            dismiss()
        }
        requireView().findViewById<LinearLayout>(ResourceIds.capture_by_camera_container).setOnClickListener {
            EventBusPoster.openCamera()
            dismiss()
        }

        // The path takes priority over the hash. When both are set, the single delete option
        // deletes by path.
        if(!viewModel.mediaFilePath.isNullOrEmpty())
            requireView().findViewById<LinearLayout>(ResourceIds.delete_media_container).apply {
                makeVisible()
                this.setOnClickListener {
                    // The non-null assertion holds because this listener is attached only when the
                    // path is non-empty.
                    EventBusPoster.deleteMediaFileByPath(viewModel.mediaFilePath!!)
                    dismiss()
                }
            }
        else
            if (!viewModel.mediaHash.isNullOrEmpty())
                requireView().findViewById<LinearLayout>(ResourceIds.delete_media_container).apply {
                    makeVisible()
                    this.setOnClickListener {
                        EventBusPoster.deleteMediaByHash(viewModel.mediaHash!!)
                        dismiss()
                    }
                }


        // Shown only when the caller passed pickLocation as true.
        if(viewModel.pickLocation)
            requireView().findViewById<LinearLayout>(ResourceIds.pick_location_container).apply {
                makeVisible()
                this.setOnClickListener {
                    EventBusPoster.openLocationPicker()
                    dismiss()
                }
            }
    }

    companion object Factory {
        /**
         * The options travel in the fragment's arguments Bundle, which Android keeps across
         * fragment recreation, rather than in fields.
         */
        fun newInstance(mediaFilePath: String?, mediaHash: String?, pickLocation: Boolean): MediaSelectionFragment =
            MediaSelectionFragment().apply {
                arguments = Bundle().apply {
                    putString("bundle_key_media_file_path", mediaFilePath)
                    putString("bundle_key_media_hash", mediaHash)
                    putBoolean("bundle_key_pick_location", pickLocation)
                }
            }
    }
}
