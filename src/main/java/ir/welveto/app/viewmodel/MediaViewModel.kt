package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.response.JResMedia
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.media.mediaRemove
import ir.welveto.app.request.media.mediaUpload
import java.io.File

/**
 * Runs the API calls related to media operations and publishes their results as live data.
 */
class MediaViewModel(private val application: Application) {

    /**
     * Created lazily on first access. The public media property returns this same instance, so
     * observers of media see every value set here.
     */
    val mediaLiveData: MutableLiveData<JResMedia> by lazy { MutableLiveData<JResMedia>() }
    val media: MutableLiveData<JResMedia> get() = mediaLiveData

    val statusLiveData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val status: MutableLiveData<Boolean> get() = statusLiveData

    /**
     * Deletes a media item.
     *
     * @param mediaHash The hash of the media item to remove.
     */
    fun deleteMedia(mediaHash: String) {
        // The status has no loading state. It only receives true after removal succeeds or false
        // on error, and each call builds a fresh ApiContext.
        ApiContext(application).mediaRemove(
            mediaHash = mediaHash,
            success = {
                statusLiveData.setValue(true) // Update the LiveData with a success status.
            },
            failure = {
                statusLiveData.setValue(false) // Update the LiveData with an error status.
            }
        )
    }

    /**
     * Uploads a media file.
     *
     * @param file The file to upload.
     * @param foreignId The ID of the item the media belongs to.
     * @param foreignType The type of the item the media belongs to.
     */
    fun uploadMedia(file: File, foreignId: String, foreignType: String, documentType: String? = null, tag: String? = null) {
        // On failure media receives null, so observers cannot tell a failed upload from a success
        // whose result is null.
        ApiContext(application).mediaUpload(
            file = file,
            foreignId = foreignId,
            foreignType = foreignType,
            documentType = documentType,
            tag = tag,
            success = { response ->
                mediaLiveData.setValue(response?.result) // Update the LiveData with the new media item.
            },
            failure = {
                mediaLiveData.setValue(null) // Update the LiveData with an error status.
            })
    }

}
