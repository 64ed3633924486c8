/*
 * Backs the business registration and editing screens by taking collaborators from Koin and
 * exposing their LiveData, so the screen observes the same objects those view models post results
 * to. Form state such as location, services, description and the pending registration lives in the
 * application-wide AppStateHolder rather than in this object, so other screens can fill it before
 * this code reads it. Location and services from that store feed buildRegisterRequest. Logo or
 * cover paths feed uploadMedia, whose result arrives through mediaLiveData. loadRegionAddress and
 * saveUserRegion need sessionStore.location to be set first.
 */
package ir.welveto.app.app.businessregister

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.MyApplication
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.AppStateHolder
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JBusinessDetail
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.body.BBusinessField
import ir.welveto.app.models.body.BBusinessUserRegister
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResBusiness
import ir.welveto.app.models.response.JResBusinessDetail
import ir.welveto.app.models.response.JResMedia
import ir.welveto.app.util.toEnglishNum
import ir.welveto.app.util.toFile
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.AuthViewModel
import ir.welveto.app.viewmodel.BusinessViewModel
import ir.welveto.app.viewmodel.MediaViewModel
import ir.welveto.app.viewmodel.RegionAddressViewModel
import ir.welveto.app.viewmodel.ServiceRepository
import java.io.File

class BusinessRegisterViewModel(application: Application) : BaseViewModel(application) {

    private val app = application
    private val authVm: AuthViewModel? = getKoin().get<AuthViewModel>()
    private val serviceMapper: ServiceRepository? = getKoin().get<ServiceRepository>()
    private val businessVm: BusinessViewModel? = getKoin().get<BusinessViewModel>()
    val mediaRepository: MediaViewModel? = getKoin().get<MediaViewModel>()
    val settingsRepository: AppRepository = getKoin().get<AppRepository>()
    val locationRepository: RegionAddressViewModel? = getKoin().get<RegionAddressViewModel>()

    val sessionStore: AppStateHolder = (application as MyApplication).getDictionary()

    /**
     * Requires authVm and its knockLive to be non-null when this object is built; the other
     * LiveData fields below simply stay null when their source is missing.
     */
    val knockLiveData: MutableLiveData<JResponse<JKnock>> = authVm?.knockLive!!
    /**
     * Owned here rather than taken from a collaborator, and filled only by loadTags.
     */
    val tagsLiveData: MutableLiveData<ArrayList<MyTagView.TagItem>>? = MutableLiveData()
    val businessLiveData: MutableLiveData<JBusiness>? = businessVm?.businessLive
    val businessListLiveData: MutableLiveData<JResponse<JResBusiness>>? = businessVm?.businessResponseLive
    val businessDetailLiveData: MutableLiveData<JResponse<JResBusinessDetail>>? = businessVm?.businessDetailLive
    val mediaLiveData: MutableLiveData<JResMedia>? = mediaRepository?.mediaLiveData

    var logoPath: String? = null
    var coverPath: String? = null
    /**
     * Only read and written through isSubmitted and setSubmitted; nothing in this class changes it
     * on its own.
     */
    private var submittedState = false
    var mediaTitle: String? = null
    var businessDetail: JBusinessDetail? = null

    var isEditing = false
    var isFirstVisit = true

    /**
     * The dictionary is shared application state, so each new instance clears any reservation id,
     * location and services left by an earlier flow; the user's business that log in set stays.
     */
    init {
        sessionStore.reservationReportReserveId = null
        clearServices()
    }

    private fun clearServices() {
        sessionStore.location = null
        sessionStore.services.clear()
        sessionStore.selectedServices.clear()
    }

    fun isSubmitted() = submittedState

    fun setSubmitted(value: Boolean) { submittedState = value }

    fun submitRegistration(body: BBusinessUserRegister?) {
        businessVm?.updateBusinessRegister(body)
    }

    fun sendKnock(mobile: String, description: String?) {
        // Each knock clears isFirstVisit; RegisterUserFragment sets it again once it handles the answer.
        isFirstVisit = false
        // The description is kept in the shared store, while the knock itself sends the
        // registration already held there.
        sessionStore.description = description
        authVm?.knock(mobile, sessionStore.registration)
    }

    /**
     * Clearing first keeps repeated calls from duplicating entries, so the selection always starts
     * as an exact copy of the current services.
     */
    fun prepareServiceSelection() {
        sessionStore.selectedServices.clear()
        sessionStore.selectedServices.addAll(sessionStore.services)
    }

    fun deleteMediaByHash(hash: String) {
        mediaRepository?.deleteMedia(hash)
    }

    /**
     * An empty list is skipped, but on a non-empty list pos must be a valid index or removeAt
     * throws IndexOutOfBoundsException.
     */
    fun removeService(pos: Int) {
        (app as MyApplication).getDictionary().services.let { cat ->
            if (cat.isNotEmpty()) {
                cat.removeAt(pos)
            }
        }
    }

    fun reloadBusinesses(){
        businessVm?.fetchBusinessDetail(null,null,true)
    }

    fun loadRegionAddress() {
        // Precondition: sessionStore.location and its latLng must both be set, or the `!!` throws
        // NullPointerException.
        locationRepository?.loadRegionAddress(sessionStore.location?.latLng!!)
    }

    fun createBusiness() {
        // Sends the registration held in the shared store, not a body from buildRegisterRequest;
        // after clearRegistration that value is null.
        businessVm?.registerBusiness(sessionStore.registration)
    }

    /**
     * An empty or missing service list still posts an empty list, so observers are told to clear
     * their tags.
     */
    fun loadTags(icon: String) {
        val services = (app as MyApplication).getDictionary().services
        if (!services.isNullOrEmpty()) {
            tagsLiveData?.setValue(serviceMapper?.buildTags(services.toTypedArray(), icon))
        } else {
            tagsLiveData?.setValue(ArrayList())
        }
    }

    /**
     * Stores the session location only when no user region is saved yet; in that case
     * sessionStore.location and its city must be non-null.
     */
    fun saveUserRegion() {
        val muSP: MySharedPref = getKoin().get()
        val location = muSP.userRegion
        if (location == null) {
            sessionStore.location.let { l ->
                getKoin().get<MySharedPref>().putUserLocation(
                    l!!.city!!,
                    l.region,
                    l.latLng
                )
            }
        }
    }

    fun clearRegistration() {
        sessionStore.registration = null
    }

    /**
     * Returns null unless businessDetail has a region. point holds longitude at index 0 and
     * latitude at index 1, so [51.4, 35.7] becomes LatLng(35.7, 51.4); a missing point gives 0.0,
     * 0.0.
     */
    fun buildLocationData(): LocationData? {
        return businessDetail?.region?.let { region ->
            LocationData(
                city = businessDetail?.city!!,
                region = region,
                latLng = LatLng(
                    businessDetail?.point?.get(1) ?: 0.0,
                    businessDetail?.point?.get(0) ?: 0.0
                )
            )
        }
    }


    /**
     * Services become BBusinessField entries by id in list order, and mediaTitle is sent as bi.
     */
    fun buildRegisterRequest(
        businessName: String,
        description : String = "",
        address: String,
        referCode: String? =  null,
        nationalCode: String? = null,
        phone: String? = null,
    ): BBusinessUserRegister {
        // Without a location, city and region are sent as "0" and the coordinates as 0.0. A blank
        // national code is sent as null.
        return BBusinessUserRegister(
            nm = businessName,
            dc = description,
            ci = sessionStore.location?.city?.id ?: "0",
            ri = sessionStore.location?.region?.id ?: "0",
            lt = sessionStore.location?.latLng?.latitude ?: 0.0,
            ln = sessionStore.location?.latLng?.longitude ?: 0.0,
            sr = ArrayList(sessionStore.services.map { BBusinessField(it.id) }),
            ad = address,
            referCode = referCode,
            bi = mediaTitle,
            nc = if (!nationalCode.isNullOrBlank()) nationalCode.toEnglishNum() else null,
            pn = phone
        )
    }


    /**
     * Sends at most one file per call: when both paths are set, the logo wins and the cover is not
     * sent by that call.
     */
    fun uploadMedia() {
        var media: File? = null
        var mediaType: String? = null
        // the logo is sent as type "1", the cover as type "2"
        if (!logoPath.isNullOrBlank()) {
            media = logoPath?.toFile()
            mediaType = "1"
        } else if (!coverPath.isNullOrBlank()) {
            media = coverPath?.toFile()
            mediaType = "2"
        }

        if (media != null && mediaType != null) {
            mediaRepository?.uploadMedia(media, mediaTitle?:"", mediaType)
        }
    }

    fun clearProfile() {
        // Clears the business that the init block deliberately leaves in place.
        sessionStore.business = null
    }
}
