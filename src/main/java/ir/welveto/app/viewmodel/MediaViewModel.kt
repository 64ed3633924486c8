package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.t
import ir.welveto.app.models.response.JResMedia
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.media.removeMedia
import ir.welveto.app.request.media.uploadMedia
import java.io.File

/**
 * Runs the API calls related to media operations and publishes their results as live data.
 */
class MediaViewModel(private val application: Application) {

    /**
     * Created lazily on first access. The public media property returns this same instance, so
     * observers of media see every value set here.
     */
    private val mediaLiveData: t<JResMedia?> by lazy { t<JResMedia?>() }
    val media: t<JResMedia?> get() = mediaLiveData

    private val statusLiveData: t<Boolean> by lazy { t<Boolean>() }
    val status: t<Boolean> get() = statusLiveData

    /**
     * Deletes a media item.
     *
     * @param mediaHash The hash of the media item to remove.
     */
    fun deleteMedia(mediaHash: String) {
        // The status has no loading state. It only receives true after removal succeeds or false
        // on error, and each call builds a fresh ApiContext.
        removeMedia(
            context = ApiContext(application),
            mediaHash = mediaHash,
            onSuccess = {
                statusLiveData.o(true) // Update the LiveData with a success status.
            },
            onError = {
                statusLiveData.o(false) // Update the LiveData with an error status.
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
    fun uploadMedia(file: File, foreignId: String, foreignType: String, thumb: String? = null, title: String? = null) {
        // On failure media receives null, so observers cannot tell a failed upload from a success
        // whose result is null.
        uploadMedia(
            context = ApiContext(application),
            file = file,
            foreignId = foreignId,
            foreignType = foreignType,
            thumb = thumb,
            title = title,
            onSuccess = { response ->
                mediaLiveData.o(response.result) // Update the LiveData with the new media item.
            },
            onError = {
                mediaLiveData.o(null) // Update the LiveData with an error status.
            })
    }

}
