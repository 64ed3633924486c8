/*
 * Sets out the contract a media picker meets: handling event messages, taking forwarded activity
 * results, and checking permission before showing media choices. With the defaults, a bare call
 * passes no file, is not editable, crops at 1:1 and has no callback.
 */
package ir.welveto.app.app.events.media

import android.content.Intent
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.models.view.MediaFile

interface MediaPicker {
    companion object CropPresets {
        /**
         * Pairs are width then height for the crop aspect ratio.
         */
        val defaultRatio = Pair(1, 1)
        val wideRatio = Pair(2, 1)
    }

    fun handleEvent(event: MessageEvent)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun checkPermissionAndDisplayMediaSelection(file: MediaFile? = null,
                                                isEditable: Boolean = false,
                                                ratio: Pair<Int, Int>? = defaultRatio, onGranted: (() -> Unit)? = null)
}
