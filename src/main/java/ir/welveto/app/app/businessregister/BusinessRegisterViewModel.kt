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
    private val authVm: AuthViewModel? = koin.get<AuthViewModel>()
    private val serviceMapper: ServiceRepository? = koin.get<ServiceRepository>()
    private val businessVm: BusinessViewModel? = koin.get<BusinessViewModel>()
    val mediaVm: MediaViewModel? = koin.get<MediaViewModel>()
    val appVm: AppRepository? = koin.get<AppRepository>()
    val regionVm: RegionAddressViewModel? = koin.get<RegionAddressViewModel>()

    val dict: AppStateHolder = (application as MyApplication).getDictionary()

    /**
     * Construction throws if the injected AuthViewModel is null, because this LiveData is
     * non-null.
     */
    val knockLive: MutableLiveData<JResponse<JKnock>> = authVm?.getKnockLive()!!
    val serviceLive: MutableLiveData<ArrayList<MyTagView.TagItem>>? = MutableLiveData()
    val businessLive: MutableLiveData<JBusiness>? = businessVm?.getBusinessLive()
    val businessListLive: MutableLiveData<JResponse<JResBusiness>>? = businessVm?.getBusinessResponseLive()
    val businessDetailLive: MutableLiveData<JResponse<JResBusinessDetail>>? = businessVm?.getBusinessDetailLive()
    val mediaList: MutableLiveData<JResMedia>? = mediaVm?.getMediaLiveData()

    var logoPath: String? = null
    var coverPath: String? = null
    var isFromStartup = false
    var mediaName: String? = null
    var businessDetail: JBusinessDetail? = null

    var isFromTop = false
    var isFirstInit = true

    /**
     * The dictionary is shared application state, so each new instance clears any business,
     * reservation id, location and services left by an earlier flow.
     */
    init {
        dict.reservationReportReserveId = null
        dict.business = null
        clearServices()
    }

    private fun clearServices() {
        dict.location = null
        dict.services.clear()
        dict.selectedServices.clear()
    }

    fun registerBusiness(body: BBusinessUserRegister?) {
        businessVm?.registerBusiness(body)
    }

    fun knock(mobile: String, description: String?) {
        // After the first knock, isFirstInit stays false for the rest of this instance's life.
        isFirstInit = false
        dict.serviceDescription = description
        authVm?.knock(mobile, dict.userProfile)
    }

    /**
     * Discards the current selection and makes it a copy of the full service list.
     */
    fun resetService() {
        dict.selectedServices.clear()
        dict.selectedServices.addAll(dict.services)
    }

    fun deleteMedia(hash: String) {
        mediaVm?.deleteMedia(hash)
    }

    fun removeService(pos: Int) {
        (app as MyApplication).getDictionary().services.let { cat ->
            if (cat.isNotEmpty()) {
                // An out-of-range pos still throws; only an empty list is skipped.
                cat.removeAt(pos)
            }
        }
    }

    fun refreshiness(){
        businessVm?.getBusinesses(null,null,true)
    }

    fun getAddress() {
        // Throws if no location has been chosen yet.
        regionVm?.getAddress(dict.location?.latLng!!)
    }

    fun getBusiness() {
        businessVm?.getBusiness(dict.userProfile)
    }

    fun refresh(icon: String) {
        val services = (app as MyApplication).getDictionary().services
        // An empty list is still posted so observers clear tags they showed before.
        if (!services.isNullOrEmpty()) {
            serviceLive?.o(serviceMapper?.syncList(services.toTypedArray(), icon))
        } else {
            serviceLive?.o(ArrayList())
        }
    }

    fun saveUserLocation() {
        val muSP: MySharedPref = koin.get()
        val location = muSP.userRegion
        // Writes only when no region is saved yet, and then throws if dict.location or its city is
        // null.
        if (location == null) {
            dict.location.let { l ->
                koin.get<MySharedPref>().putUserLocation(
                    l!!.city!!,
                    l.region,
                    l.latLng
                )
            }
        }
    }

    fun clearUserProfile() {
        dict.userProfile = null
    }

    fun getLocationData(): LocationData? {
        // Returns null when there is no region, but throws if a region exists without a city.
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


    fun setRegistrationData(
        businessName: String,
        description : String = "",
        address: String,
        hours: String? =  null,
        phoneNumber: String = "",
        options: String? = null,
    ): BBusinessUserRegister {
        // Without a location, city and region are sent as "0" and the coordinates as 0.0. Blank
        // hours are sent as null.
        return BBusinessUserRegister(
            name = businessName,
            description = description,
            city = dict.location?.city?.id ?: "0",
            region = dict.location?.region?.id ?: "0",
            lat = dict.location?.latLng?.b() ?: 0.0,
            lng = dict.location?.latLng?.c() ?: 0.0,
            fields = dict.services.map { BBusinessField(it.id) },
            address = address,
            options = options,
            mediaName = mediaName,
            hours = if (!hours.isNullOrBlank()) hours.toEnglishNum() else null,
            eBox = phoneNumber
        )
    }


    /**
     * Uploads at most one file per call, and the logo wins when both paths are set.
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
            // A null mediaName is sent as an empty string.
            mediaVm?.uploadMedia(media, mediaName?:"", mediaType)
        }
    }

    fun clearProfile() {
        dict.business = null
    }
}
