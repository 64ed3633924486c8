/*
 * Keeps the home feed's filter state (selected service, request id, call source, stored user
 * location, sort options and a post-date cursor) and passes it to feedRepository.loadFeedItems.
 * The requested flag marks a load in flight, so reloadAll does not issue a second one, and
 * refreshUserLocation clears it when the location changes. refreshBusinessId and
 * refreshUserLocation compare stored values against the current business and saved location and
 * return whether they changed, so a caller can decide to reload.
 */
package ir.welveto.app.app.home

import android.app.Application
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyTagView.TagItem
import ir.welveto.app.app.feed.FeedViewModel
import ir.welveto.app.models.JService
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.util.toPersianNum
import ir.welveto.app.viewmodel.DialogRepository
import ir.welveto.app.viewmodel.ServiceRepository
import org.koin.core.get
import java.util.ArrayList
import java.util.Date

class FeedFilterViewModel(application: Application): FeedViewModel(application) {
    var locationChanged = false
    var sortChanged = false
    var tagsChanged = false

    var serviceRepository = ServiceRepository(application)
        private set
    private var dialogRepository = DialogRepository(application)

    /**
     * The "all" service is sent as an empty service id; every other service id is sent unchanged.
     */
    fun loadFeed () {
        requested = true
        feedRepository.loadFeedItems(
            postDate,
            if (selectedService.id == "all") "" else selectedService.id,
            requestId,
            userLocation,
            sortOptions,
            callFrom)
    }


    var selectedService = createAllService()
    /**
     * resetSelectedServices in the init block below uses this list, so it must stay declared above
     * that block, because initializers run in declaration order.
     */
    var selectedServices = ArrayList<JService>()

    var services = ArrayList<JService>()
    var allServices = ArrayList<JService>()

    /**
     * Linear search over allServices that returns the first match, or null when no service has
     * that id.
     */
    fun findServiceById(serviceId: String): JService? {
        for (service in allServices) {
            if (service.id == serviceId) {
                return service
            }
        }
        return null
    }

    fun containsService(serviceId: String): Boolean {
        for (service in selectedServices) {
            if (service.id == serviceId) {
                return true
            }
        }
        return false
    }

    var businessId: String? = dialogRepository.business?.id
    var postDate: Date? = null // is set to last added post date
    var refreshed = false
    var loaded = false
    var requested = false


    var requestId = ""
    var callFrom: String? = null
    var userLocation: LocationData? = null

    init {
        userLocation = MySharedPref(getApplication()).userLocationData
    }

    init {
        feedItemsLive = feedRepository.feedItemsLiveData
        resetSelectedServices()
    }

    var resetPending: Boolean = false
    var isLastPage = false
    var locationDialogShown = false
    private var sortOptions: Pair<String, String>? = null

    // The deep-link "feedCallFrom" value (0 or 1) the home screen was opened with
    val displayMode: String?
        get() = callFrom

    fun setSortOptions(options: Pair<String, String>?) {
        sortOptions = options
    }

    // A load already in flight is not requested twice
    fun reloadAll() {
        if (!requested) loadFeed()
    }
    var filtered: Boolean = false

    fun updatePostDate(): Boolean {
        val posts = feedItems.filter {
            it.type == 0
        }
        // Takes postAt of the last item of type 0. If there is no such item, it returns false.
        val lastPost = posts.lastOrNull() ?: return false
        // post is asserted non-null, so every type-0 feed item must carry a post.
        postDate = lastPost.post!!.postAt
        return true
    }


    fun buildTagList(): ArrayList<TagItem>{
        val list = serviceRepository.buildTags(services.toTypedArray())
        // The location tag goes first and the all tag second, ahead of the service tags from
        // buildTags.
        list.add(0, TagItem("location", getLocalizedString(R.string.icon_location), getUserLocationLabel(), false,false, "location"))
        list.add(1, allTag)
        return list
    }

    fun getUserLocationLabel(): String {
        val myPref = get<MySharedPref>()
        val location = myPref.userLocation

        val locationLabel: String = if(location.isNullOrEmpty()) getLocalizedString(R.string.title_neighbourhood_selection) else location.toString().let { it.toPersianNum() }


        // Labels over 20 characters keep characters 0 to 19 plus "...", so a 25-character label
        // becomes 23 characters. Length is measured after toPersianNum.
        return if (locationLabel.length > 20) {
            locationLabel.substring(0..19) + "..."
        } else locationLabel
    }


    fun createAllService() = JService("all", getLocalizedString(R.string.msg_all))
    val allTag = TagItem("all", "", getLocalizedString(R.string.msg_all),true, false, "all", createAllService())

    enum class ResetType {
        PAGE_RESET,
        REQUEST_ID_RESET,
        SERVICE_ID_RESET,
        CALL_FROM_RESET,
        NO_RESET
    }

    fun setFilterFlag(boolean: Boolean){
    }

    fun hasActiveFilter(): Boolean {
        // Any one of a non-all service, a non-empty requestId or a non-null callFrom counts as a
        // filter.
        return hasServiceSelected() || requestId.isNotEmpty() || callFrom != null
    }

    /**
     * Returns true only when a previously known id differs from the current one. Going from null
     * to "b1" fills in the id and returns false, "b1" to "b2" returns true, and "b1" to null
     * returns true and stores null.
     */
    fun refreshBusinessId(): Boolean {
        return if (businessId == null) {
            businessId = dialogRepository.business?.id
            false
        } else {
            if (businessId != dialogRepository.business?.id) {
                businessId = dialogRepository.business?.id
                true
            } else false

        }
    }

    fun refreshUserLocation(): Boolean {
        val storedLocation = MySharedPref(getApplication()).userLocationData
        return if (storedLocation != userLocation) {
            userLocation = storedLocation
            // a load still out, or answered while the screen was stopped, is for the old location
            requested = false
            true
        } else false
    }

    fun resetSelectedServices(){
        // After a reset the list holds exactly one fresh all service, never zero.
        selectedServices.clear()
        selectedServices.add(createAllService())
    }

    fun hasServiceSelected() =  selectedService.id != "all"
}
