/*
 * Keeps the state of a screen that creates or edits a post and turns it into repository calls. The
 * screen fills in service, location, price, filters, media and offers. submitPost or buildEditBody
 * then assembles a request body from that state. Results come back through LiveData owned by the
 * repositories, which this class only re-exposes. Filter selections live inside the JFilter
 * objects of filterResponse; applyFilters and clearFilter change them in place and then rebuild
 * tagsLive. The post id must be set through setPostId before media uploads, payment confirmation
 * or delivery calls, because each of these sends an empty id when it is null.
 */
package ir.welveto.app.app.createpost

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.components.widgets.MyTagView.TagItem
import ir.welveto.app.app.scenarios.filter.FilterHelper
import ir.welveto.app.app.scenarios.location.RegionRepositoryImpl
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.models.JFilter
import ir.welveto.app.models.JInventoryFilter
import ir.welveto.app.models.JMedia
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JPostFilter
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.JService
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.body.BCreatePost
import ir.welveto.app.models.body.BDelivery
import ir.welveto.app.models.body.BOff
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.models.view.EditPost
import ir.welveto.app.models.view.MediaFile
import ir.welveto.app.util.toEnglishNum
import ir.welveto.app.util.toFile
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.BusinessViewModel
import ir.welveto.app.viewmodel.DialogRepository
import ir.welveto.app.viewmodel.FilterRepository
import ir.welveto.app.viewmodel.MediaViewModel
import java.io.File
import ir.welveto.app.app.postdelivery.SpecialSaleFragment

class CreatePostViewModel(private val app: Application) : BaseViewModel(app) {
    val dialogRepository: DialogRepository = getKoin().get(DialogRepository::class, null, null)
    // The scope is taken now, the repository is resolved on first use
    private val userRepositoryLazy: Lazy<AppRepository> = getKoin().let { scope ->
        lazy { scope.get<AppRepository>(AppRepository::class, null, null) }
    }
    val userRepository: AppRepository
        get() = userRepositoryLazy.value
    private val postRepository: BusinessViewModel = getKoin().get(BusinessViewModel::class, null, null)
    private val mediaRepository: MediaViewModel = getKoin().get(MediaViewModel::class, null, null)
    private val filterRepository: FilterRepository = getKoin().get(FilterRepository::class, null, null)
    /**
     * Created and owned here, not taken from Koin; refreshLocation asks it for a region, and the
     * answer arrives through locationLive.
     */
    private val locationScenario = RegionRepositoryImpl(app)
    val tagsLive = MutableLiveData<List<TagItem>>()
    val locationLive: LiveData<LocationData> = locationScenario.locationLiveData
    var sentPostId: String? = null
    var offers: List<BOff>? = null
    val hasBuyLive = MutableLiveData<Boolean>()
    var post: JPost? = null
    /**
     * These are the repositories' own LiveData objects, so a call made through this class reports
     * its result through the matching field below.
     */
    val boolLive = mediaRepository.status
    val mediaLive = mediaRepository.media
    val filterLive = filterRepository.filtersLiveData
    val postLive = postRepository.postResponseLive
    val editPostLive = postRepository.editPostLive
    val objectLive = postRepository.responseObjectLive
    val postDeliveryResultLive = postRepository.postDeliveryResultLive
    val postDeliveryLive = postRepository.postDeliveryLive
    /**
     * Read only by buildEditPost; buildEditBody copies editPostId into it first, and an empty id
     * is sent when both are null.
     */
    var postIdToEdit: String? = null
    var isDelivery: Boolean = false
    var location: LocationData? = null
    var isLocationSet: Boolean = false
    var service: JService? = null
    /**
     * A null value means no price is sent; setPriceText stores null only when there is no
     * description and the text is blank.
     */
    private var priceText: String? = null
    private var priceSet: Boolean = false
    var filterResponse: JResFilter? = null
    var postFilters: List<JPostFilter>? = null
    var selectedMedia: MediaFile? = null
    private var editPostId: String? = null

    /**
     * Only ever appended to, by populateTags, so giving the same price options twice adds
     * duplicate tags.
     */
    val tags = ArrayList<TagItem>()
    var isFree = false
    var description: String? = null
    var selectedIndex: Int = 0

    /**
     * 0 when userRepository.isBusinessSame is true, otherwise 1. Resolving it here is the first use
     * of the lazy AppRepository.
     */
    private val visibilityCode: Int
        get() = if (userRepository.isBusinessSame()) 0 else 1

    /**
     * Builds a new list on every read; it is empty when filterResponse or its filters are null.
     */
    val buyableFilters: ArrayList<JFilter>
        get() {
            val filters = ArrayList<JFilter>()

            filterResponse?.filters?.forEach { jFilter: JFilter ->
                if (jFilter.isBuyAvailable()) filters.add(jFilter)
            }
            return filters
        }

    /**
     * False when no service is selected or its buy flag is null.
     */
    val isBuyAvailable: Boolean
        get() = service?.buy ?: false


    /**
     * Any dialogs or messages left from an earlier screen are cleared once per view model.
     */
    init {
        dialogRepository.helper.dialogs.clear()
        dialogRepository.helper.messages.clear()
    }

    /**
     * Copies the values saved on an existing post back into the matching filters, matched by id;
     * each post filter is checked against every filter in the response.
     */
    fun applyFilters() {
        postFilters?.forEach { postFilter ->
            filterResponse?.filters?.forEach { filter ->
                if (filter.id == postFilter.id) {
                    // Type codes pick the selection field: 1 combo, 2 switch, 3 multi-choice, 4
                    // exact range, 5 location; any other type is ignored.
                    when (postFilter.filterType) {
                        1 -> {
                            // postFilter.name is asserted non-null for types 1 and 3, so a missing
                            // name throws here.
                            filter.selectCombo = JFilter.FilterValue(
                                postFilter.name!!,
                                postFilter.value
                            )
                        }

                        2 -> {
                            // Any non-zero value turns the switch on; for example 0 gives false
                            // and 3 gives true.
                            filter.selectSwitch = postFilter.value != 0L
                        }

                        3 -> {
                            // Adds to the existing selection rather than replacing it, so earlier
                            // choices are kept.
                            filter.selectMultiChoice.add(
                                JFilter.FilterValue(
                                    postFilter.name!!,
                                    postFilter.value
                                )
                            )
                        }

                        4 -> {
                            filter.selectExactRange = postFilter.value
                        }

                        5 -> {
                            // The point is read as longitude first: point [51.4, 35.7] gives
                            // LatLng(35.7, 51.4). It must hold at least two elements.
                            filter.selectLocation = LocationData(
                                JRegion(
                                    postFilter.cityId, name = postFilter.cityName, point = postFilter.point
                                ),
                                JRegion(
                                    postFilter.regionId,
                                    name = postFilter.regionName,
                                    point = postFilter.point
                                ),
                                LatLng(postFilter.point[1], postFilter.point[0])
                            )
                        }
                    }
                }
            }
        }
        // Tags are rebuilt once after all selections are applied, even when postFilters is null.
        FilterHelper.buildFilterTags(getAppContext(), filterResponse, tagsLive)
    }

    fun uploadMedia(mediaFile: MediaFile) {
        // Create the image file
        val photoFile: File? = (mediaFile.path ?: "").toFile()
        // Check if the image file is not null
        if (photoFile != null) {
            // Upload the image file
            mediaRepository.uploadMedia(photoFile, sentPostId ?: "", "0", tag = mediaFile.tag)
        }
    }

    /**
     * True when at least one item is not flagged for deletion; for example [flagged, kept] gives
     * true.
     */
    fun hasUndeletedMedia(list: ArrayList<MediaFile>?): Boolean {
        if (list.isNullOrEmpty()) {
            return false
        } else {
            return list.any { !it.shouldBeDeleted }
        }
    }

    /**
     * Location must be set before this call, because it is asserted non-null. A missing service
     * sends an empty id, and the price digits are converted with toEnglishNum.
     */
    fun submitPost(title: String?, text: String, inventory: Int?, inventoryFilters: List<JInventoryFilter>?) {
        val post = BCreatePost(
            title,
            text,
            this.service?.id ?: "",
            location!!.latLng.latitude,
            location!!.latLng.longitude,
            visibilityCode,
            priceText?.toEnglishNum(),
            FilterHelper.toRequestFilters(filterResponse),
            inventory = inventory,
            inventoryFilters = inventoryFilters
        )
        postRepository.createPost(post)
    }

    fun editPost(requestBody: EditPost) {
        postRepository.submitEditPost(requestBody)
    }

    /**
     * Reloads the post by its id, and the result arrives through postLive.
     */
    fun confirmPayment() {
        postRepository.loadPost(sentPostId ?: "")
    }

    fun loadPostDelivery(postId: String) {
        postRepository.loadPostDelivery(postId)
    }


    /**
     * Does nothing when no location or coordinates are set.
     */
    fun refreshLocation() {
        location?.latLng?.let {
            locationScenario.fetchRegionByLatLng(it.latitude, it.longitude)
        }
    }

    /**
     * The post id is written into the body before sending. A null body is passed on unchanged.
     */
    fun submitDelivery(body: BDelivery?) {
        body?.pi = sentPostId ?: ""
        postRepository.updatePostDelivery(sentPostId ?: "", body)
    }

    fun sendDelivery(delivery: BDelivery?) {
        // Without a chosen delivery the post is sent with no delivery options
        postRepository.createDelivery(delivery ?: BDelivery(sentPostId ?: "", emptyList()))
    }

    fun hasDescription(): Boolean {
        return !description.isNullOrEmpty()
    }

    /**
     * Each map key becomes the TagItem's first argument and each value becomes its name; every tag
     * starts unselected.
     */
    fun populateTags(priceOptions: HashMap<String, String>) {
        for ((name, value) in priceOptions) {
            tags.add(TagItem(name, icon = "", name = value, selected = false, hasChild = false, slug = ""))
        }
    }

    /**
     * Resets every kind of selection, whatever the filter's type, then rebuilds the tags. A null
     * filter only triggers the rebuild.
     */
    fun clearFilter(filter: JFilter?) {
        filter?.selectExactRange = null
        filter?.selectRange = null
        filter?.selectCombo = null
        filter?.selectLocation = null
        filter?.selectSwitch = false
        filter?.selectMultiChoice = mutableSetOf()
        FilterHelper.buildFilterTags(getAppContext(), filterResponse, tagsLive)
    }

    fun removeMediaByHash(hash: String) {
        mediaRepository.deleteMedia(hash)
    }

    /**
     * A saved location without a region counts as no location, so location becomes null.
     */
    fun loadUserLocation() {
        val userLocationData = MySharedPref(app).userLocationData
        location = if (userLocationData?.region == null) { null } else { userLocationData }
    }

    fun refreshBuyState() {
        // Uses setValue, so it must be called on the main thread.
        hasBuyLive.setValue(isBuyAvailable)
    }

    /**
     * The path is checked before the hash, so a local file is deleted by path even if it also has
     * a hash. Nothing happens when both are empty.
     */
    fun deleteSelectedMedia() {
        val media = selectedMedia ?: return
        when {
            !media.path.isNullOrEmpty() -> {
                EventBusPoster.deleteMediaFileByPath(media.path!!)
            }

            !media.hash.isNullOrEmpty() -> {
                EventBusPoster.deleteMediaByHash(media.hash!!)
            }
        }
    }

    /**
     * Only flags the first match and leaves it in the list, so the row can be hidden and the
     * removal sent later. Returns false when nothing matches.
     */
    fun markDeletedByHash(mediaArray: ArrayList<MediaFile>, mediaHash: String): Boolean {
        for (item in mediaArray) {
            if (!item.hash.isNullOrEmpty() && item.hash.equals(mediaHash)) {
                item.shouldBeDeleted = true
                return true
            }
        }

        return false
    }

    /**
     * Returns right after removeAt, so the index loop never runs past the shortened list.
     */
    fun removeMediaByPath(mediaArray: ArrayList<MediaFile>, mediaPath: String): Boolean {
        for (index in mediaArray.indices) {
            if (!mediaArray[index].path.isNullOrEmpty() && mediaArray[index].path.equals(mediaPath)) {
                mediaArray.removeAt(index)
                return true
            }
        }

        return false
    }

    /**
     * Service and location fields become null when unset. The price is sent as raw text, without
     * the digit conversion submitPost applies. Offers are included here but not in submitPost.
     */
    fun buildEditPost(title: String?, description: String?, inventory: Int?, inventoryFilters: List<JInventoryFilter>?): EditPost {
        return EditPost(
            postIdToEdit ?: "",
            tl = title,
            tx = description,
            si = service?.id,
            lt = location?.latLng?.latitude,
            ln = location?.latLng?.longitude,
            price = priceText,
            filters = FilterHelper.toRequestFilters(filterResponse),
            inventory = inventory,
            inventoryFilters = inventoryFilters,
            off = offers
        )
    }

    /**
     * Only the hash is carried over, so these entries have no path and are treated as already
     * uploaded.
     */
    fun toMediaFiles(mediaList: ArrayList<JMedia>): ArrayList<MediaFile> {
        val mediaArray: ArrayList<MediaFile> = ArrayList()
        mediaList.forEach {
            mediaArray.add(MediaFile(hash = it.hash))
        }

        return mediaArray
    }

    fun setPriceText(priceText: String) {
        this.priceText = if (!hasDescription() && priceText.isBlank()) null else priceText
    }

    /**
     * Stores the text as given, without the blank check setPriceText applies.
     */
    fun setPriceValue(text: String?) {
        priceText = text
    }

    fun loadServiceFilters(serviceId: String, lastUpdate: Int) {
        filterRepository.loadFilters(serviceId, lastUpdate)
    }

    // Members CreatePostFragment uses, over the state above

    fun setEditPostId(postId: String?) {
        editPostId = postId
    }

    /**
     * A blank id counts as not editing.
     */
    fun isEditing(): Boolean = !editPostId.isNullOrBlank()

    // BusinessViewModel.loadPost loads the post (post/get) into postLive
    fun fetchPost() {
        // Does nothing when no edit id is set.
        editPostId?.let { postRepository.loadPost(it) }
    }

    fun postResult() = postLive

    fun editPostResult() = editPostLive

    fun submitResult() = postDeliveryResultLive

    fun postDeliveryResult() = postDeliveryLive

    fun mediaUploadResult() = mediaLive

    fun mediaRemoveResult() = boolLive

    fun serviceFilters() = filterLive

    fun filterTags() = tagsLive

    fun currentLocation() = locationLive

    fun inventoryAvailable() = hasBuyLive

    // The post id is what media uploads and the delivery are attached to
    fun setPostId(postId: String?) {
        sentPostId = postId
    }

    /**
     * Returns the same field as submittedPostId.
     */
    fun postId(): String? = sentPostId

    fun submittedPostId(): String? = sentPostId

    fun setEditedPost(editedPost: JPost?) {
        post = editedPost
    }

    fun editedPost(): JPost? = post

    /**
     * Loads the delivery of the given post, not the stored one.
     */
    fun onPostLoaded(postId: String) {
        postRepository.loadPostDelivery(postId)
    }

    fun editDelivery(delivery: BDelivery) {
        // Uses the post being edited, not sentPostId; an empty id is sent when none is set.
        postRepository.updatePostDelivery(editPostId ?: "", delivery)
    }

    var sentMediaFileIndex = 0

    fun deleteMedia(hash: String) = removeMediaByHash(hash)

    fun setEditingMedia(mediaFile: MediaFile?) {
        selectedMedia = mediaFile
    }

    fun filterData(): JResFilter? = filterResponse

    fun setFilterData(data: JResFilter?) {
        filterResponse = data
    }

    fun updateFilterTags() = FilterHelper.buildFilterTags(getAppContext(), filterResponse, tagsLive)

    fun removeFilter(filter: JFilter?) = clearFilter(filter)

    fun setOffs(offs: MutableList<BOff>?) {
        offers = offs
    }

    // The offers are shared with the special-sale page through its companion field
    fun applyOffs() {
        // The value is stored in a shared static field, so each call replaces what the
        // special-sale page will read.
        SpecialSaleFragment.offs = offers
    }

    fun location(): LocationData? = location

    fun loadDefaultLocation() = loadUserLocation()

    fun isLocationSelected(): Boolean = isLocationSet

    fun setLocationSelected(selected: Boolean) {
        isLocationSet = selected
    }

    /**
     * Kept apart from service, so it can be false even while a service object is held.
     */
    private var serviceSelected = false

    fun isServiceSelected(): Boolean = serviceSelected

    fun setServiceSelected(selected: Boolean) {
        serviceSelected = selected
    }

    fun selectedService(): JService? = service

    fun selectService(selected: JService?) {
        service = selected
        // Observers of hasBuyLive see whether the newly chosen service can be bought; a null
        // service gives false.
        refreshBuyState()
    }

    fun isPriceSet(): Boolean = priceSet

    fun setPriceSet(set: Boolean) {
        priceSet = set
    }

    fun priceOptionTags(): ArrayList<TagItem> = tags

    fun setPriceOptions(priceOptions: HashMap<String, String>?) {
        priceOptions?.let { populateTags(it) }
    }

    private var businessId: String? = null

    fun businessId(): String? = businessId

    fun setBusinessId(id: String?) {
        businessId = id
    }

    private var showcaseShown = false

    fun isShowcaseShown(): Boolean = showcaseShown

    fun setShowcaseShown(shown: Boolean) {
        showcaseShown = shown
    }

    private var inventoryPromptDismissed = false

    fun inventoryPromptDismissed(): Boolean = inventoryPromptDismissed

    fun setInventoryPromptDismissed(dismissed: Boolean) {
        inventoryPromptDismissed = dismissed
    }

    // The inventory prompt only makes sense for a service that can be bought
    fun shouldAskForInventory(): Boolean = isBuyAvailable

    /**
     * Does nothing when no post is held.
     */
    fun clearInventoryData() {
        post?.inventory = null
        post?.inventoryFilters = null
    }

    fun createPost(title: String?, description: String, inventoryData: Int?, inventoryFilters: ArrayList<JInventoryFilter>?) {
        // Stored first so later hasDescription and setPriceText checks see this text.
        this.description = description
        submitPost(title, description, inventoryData, inventoryFilters)
    }

    fun buildEditBody(title: String?, description: String, inventoryData: Int?, inventoryFilters: ArrayList<JInventoryFilter>?): EditPost {
        this.description = description
        // Done before building, because buildEditPost reads postIdToEdit.
        postIdToEdit = editPostId
        return buildEditPost(title, description, inventoryData, inventoryFilters)
    }

    // A camera capture replaces the media that was being edited
    fun onCameraMediaAdded() = deleteSelectedMedia()

    fun repository() = dialogRepository

    /**
     * The first call resolves the lazy AppRepository.
     */
    fun userManager() = userRepository
}
