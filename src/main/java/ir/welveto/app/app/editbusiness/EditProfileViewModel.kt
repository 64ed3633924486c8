/*
 * Keeps the edit-profile state and passes the screen's actions to AppRepository and
 * MediaViewModel. It exposes their LiveData directly, so the fragment observes the repository
 * results. currentFilePath holds a picked avatar path until it is uploaded or cleared.
 */
package ir.welveto.app.app.editbusiness

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.MyApplication
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResMedia
import ir.welveto.app.models.response.JResUser
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.MediaViewModel
import ir.welveto.app.util.toFile

class EditProfileViewModel(
    application: Application,
    val userRepo: AppRepository,
    val mediaRepo: MediaViewModel
) :
    BaseViewModel(application) {


    val businessHolder = (application as MyApplication).dictionary

    val userResponseLiveData: MutableLiveData<JResponse<JResUser>?>?
    val mediaResponseLiveData: MutableLiveData<JResMedia>?

    var currentFilePath: String? = null

    /**
     * Clears the shared statusMessage and imageUri, so a path from an earlier picker session is
     * not read.
     */
    init {
        businessHolder.statusMessage = null
        businessHolder.imageUri = null

        // Construction fails with a NullPointerException if either repository has no LiveData.
        userResponseLiveData = userRepo.userLiveData!!
        mediaResponseLiveData = mediaRepo.mediaLiveData!!
    }


    fun updateUser(alias: String, coupon: String?) {
        userRepo.editProfile(alias, coupon)
    }

    fun deleteMediaByHash(hash: String) {
        mediaRepo.deleteMedia(hash)


    }

    /**
     * The upload happens only when the path converts to a file, and an empty string is sent when
     * no business id is stored.
     */
    fun uploadAvatar() {
        val multipartFile = currentFilePath?.toFile()
        if (multipartFile != null) {
            mediaRepo.uploadMedia(multipartFile, businessHolder.business?.id ?: "", "2")
        }
    }
}
