/*
 * Holds the bottom sheet's arguments for the fragment, and at creation builds a MediaViewModel and
 * reads its media property once.
 */
package ir.welveto.app.app.events.media

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.viewmodel.MediaViewModel

class MediaSelectionViewModel(application: Application) : BaseViewModel(application) {

    var mediaFilePath: String? = null
    var mediaHash: String? = null
    var pickLocation: Boolean = false

    private var repository: MediaViewModel? = MediaViewModel(application)

    init {
        repository?.media
    }

}
