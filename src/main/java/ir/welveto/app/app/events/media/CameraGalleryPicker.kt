/*
 * Turns gallery and camera event messages into picker launches, then chains the activity results:
 * a picked or captured image is compressed into the temp file and sent to the CropImage crop
 * screen, and the cropped image is saved as a JPEG and handed to the fragment's appHelper.
 * cropRatio is state shared between calls: checkPermissionAndDisplayMediaSelection sets it, and
 * the crop request built in onActivityResult reads it. So the ratio from the most recent
 * permission check applies to the next crop. onActivityResult runs twice per image, once for the
 * pick or capture and once for the crop.
 */
package ir.welveto.app.app.events.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.androidisland.ezpermission.EzPermission
import com.theartofdev.edmodo.cropper.CropImage
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.PhotoFileManager
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.models.view.MediaFile
import java.lang.ref.WeakReference

class CameraGalleryPicker constructor(private val fragment: BaseFragment) : MediaPicker {

    /**
     * Null leaves the crop box free. It starts at 1:1 until
     * checkPermissionAndDisplayMediaSelection replaces it with the caller's ratio, which may be
     * null.
     */
    private var cropRatio: Pair<Int, Int>? = MediaPicker.defaultRatio

    /**
     * Only OPEN_GALLERY and OPEN_CAMERA are acted on and have their sticky copy removed after the
     * picker starts. Any other type is ignored and its sticky copy is left alone.
     */
    override fun handleEvent(event: MessageEvent) = when (event.type) {
        MessageType.OPEN_GALLERY -> {
            PhotoFileManager.helper.startImagePicker(fragment)
            event.removeSticky()
        }

        MessageType.OPEN_CAMERA -> {
            PhotoFileManager.helper.startCameraCapture(fragment)
            event.removeSticky()
        }

        else -> Unit
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        System.gc()
        // image chosen from the gallery
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {

            if (data == null) return

            // The raw result URI is used only when no compressed copy can be made, because the URI
            // or the activity is missing.
            var destinationUri: Uri? = data.data

            // The chosen image is compressed into the temp file, and from then on the crop reads
            // that temp file instead of the original.
            if (data.data != null && fragment.activity != null) {
                PhotoFileManager.helper.compressAndSaveImage(fragment.activity!!
                        , data.data!!
                        , true)
                destinationUri = PhotoFileManager.helper.getTempFileUri(fragment.activity!!)
            }

            val cropPhotoIntent = CropImage.activity(destinationUri)
            // The crop writes back to the same temp file URI, so the crop's input and output share
            // one file.
            cropPhotoIntent.setOutputUri(PhotoFileManager.helper.getTempFileUri(fragment.activity!!))
            cropPhotoIntent.setActivityTitle(fragment.getLocalizedString(R.string.crop_image_menu_crop))
            // For example, wideRatio (2, 1) locks the crop box at twice as wide as tall. A null
            // ratio skips this call.
            cropRatio?.let { cropPhotoIntent.setAspectRatio(it.first, it.second) }
            // Started against the fragment, so the crop result returns through the fragment to
            // this method with CROP_IMAGE_ACTIVITY_REQUEST_CODE and lands in the last branch.
            cropPhotoIntent.start(fragment.context!!, fragment)

        // photo taken with the camera into the temp file
        } else if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
            // The camera wrote into the temp file, so the image is compressed in place and then
            // cropped back onto the same URI.
            val cameraUri = PhotoFileManager.helper.getTempFileUri(fragment.activity!!)
            fragment.activity?.let { PhotoFileManager.helper.compressAndSaveImage(it, cameraUri) }

            val cropPhotoIntent = CropImage.activity(cameraUri)
            cropPhotoIntent.setOutputUri(cameraUri)
            cropPhotoIntent.setActivityTitle(fragment.getLocalizedString(R.string.crop_image_menu_crop))
            cropRatio?.let { cropPhotoIntent.setAspectRatio(it.first, it.second) }
            cropPhotoIntent.start(fragment.context!!, fragment)

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A cancelled or failed crop changes nothing and posts nothing.
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return
                val result = CropImage.getActivityResult(data)
                // The crop size is worked out from the crop rectangle and rotation as a pair of
                // two numbers.
                val size = PhotoFileManager.helper.getCropSize(result.cropRect, result.rotation)
                val photoManager = PhotoFileManager(fragment.context!!)
                val file = photoManager.saveUriAsJpeg(result.uri)
                if (file != null) {
                    // The result goes out through appHelper fields: the file path, the file, and
                    // the two crop-size numbers stored in its requestCode and resultCode fields.
                    fragment.appHelper.apply {
                        statusMessage = file.path
                        imageUri = file
                        this.requestCode = size.first
                        this.resultCode = size.second
                    }
                    // Called only when the JPEG was saved. A null file leaves appHelper untouched.
                    EventBusPoster.lastPhotoPathInit()
                }
            }
        }
    }


    override fun checkPermissionAndDisplayMediaSelection(file: MediaFile?,
                                                         isEditable: Boolean,
                                                         ratio: Pair<Int, Int>?,
                                                         onGranted: (() -> Unit)?) {
        System.gc()
        // Set before the permission request, so even a denied request changes the ratio for later
        // crops.
        cropRatio = ratio
        // The permission callback reaches the fragment only through this reference. If it has been
        // cleared, the toast and the editor are skipped.
        val reference = WeakReference(fragment)

        // Without an attached activity no permission is requested and onGranted never runs.
        fragment.activity?.let { appCompatActivity ->
            val easyPermission = EzPermission.with(appCompatActivity)
            easyPermission.permissions(Manifest.permission.CAMERA)
            easyPermission.request { granted, denied, permanentlyDenied ->
                if (granted.isNotEmpty()) {
                    if (granted.contains(Manifest.permission.CAMERA)) {
                        // onGranted runs before the editor opens, and it runs even when the
                        // fragment reference is already cleared.
                        onGranted?.invoke()
                        reference.get()?.let {
                            PhotoFileManager.helper.openMediaEditor(it, file, isEditable)
                        }
                    } else {
                        reference.get()?.showToastRes(R.string.err_permission)
                    }
                } else if (denied.isNotEmpty()) {
                    reference.get()?.showToastRes(R.string.err_permission)
                } else if (permanentlyDenied.isNotEmpty()) {
                    reference.get()?.showToastRes(R.string.err_permission)
                }
            }

        }
    }

}
