/*
 * Holds the validation screen's state (selected row and server document count) and forwards work
 * to the business and media repositories taken from Koin. The fragment reads results only through
 * the two exposed LiveData, which are the repositories' own streams.
 */
package ir.welveto.app.app.business.validation

import android.app.Application
import androidx.lifecycle.LiveData
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResBDocument
import ir.welveto.app.models.response.JResMedia
import ir.welveto.app.viewmodel.BusinessViewModel
import ir.welveto.app.viewmodel.MediaViewModel
import java.io.File

class BusinessValidationViewModel(app: Application) : BaseViewModel(app) {
    /**
     * repository
     */
    private val businessRepository: BusinessViewModel = getKoin().get()
    private val mediaRepository: MediaViewModel = getKoin().get()

    /**
     * livedatas
     */

    val documentsLiveData: LiveData<ApiResult<JResBDocument>> =
        businessRepository.documentLive
    val mediaLiveData: LiveData<JResMedia> =
        mediaRepository.mediaLiveData

    /**
     * central variables
     */
    var selectedIndex: Int? = null
    /**
     * The fragment sets this from the size of the server document list. hasEnoughDocuments
     * requires at least 4.
     */
    var documentCount: Int = 0
    fun reloadDocuments() {
        businessRepository.fetchDocuments()
    }

    fun hasEnoughDocuments(): Boolean {
        return this.documentCount >= 4
    }

    fun uploadDocument(fi: String, documentType: String, file: File) {
        // The argument fi is the selected business id passed by the fragment. It is sent together
        // with the file, a fixed "15" and the document type id, in the order uploadMedia expects.
        mediaRepository.uploadMedia(file, fi, "15", documentType)
    }

    fun onFileChanged(lastPhotoPath: String?) {

    }


}
