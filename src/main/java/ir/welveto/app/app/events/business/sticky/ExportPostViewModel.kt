/*
 * Holds the posts a user has picked for export, in the order they were picked, and tracks which
 * one is currently being edited through the selectedPostId LiveData. Posts are picked with
 * toggleSelectedPost. The edit methods then change title, text, price, service or filters on the
 * current post. Those methods find the post by looking up selectedPostId's value in
 * selectedExportPosts, so they do nothing while no post is current. exportSelectedPosts turns
 * every picked post into a request body and hands the list to the export repository.
 */
package ir.welveto.app.app.events.business.sticky

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.scenarios.filter.FilterHelper
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.FeedRepository
import ir.welveto.app.viewmodel.SiteExportViewModel
import ir.welveto.app.models.JExportPost
import ir.welveto.app.models.JFilter
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JService
import ir.welveto.app.models.body.BExportPost
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.models.response.JResSiteInfo
import org.koin.core.inject

class ExportPostViewModel(application: Application) : BaseViewModel(application) {

    private var siteInfo: JResSiteInfo? = null
    private var selectedPostIndex: Int? = null
    private val postRepository: Lazy<FeedRepository>
    private val sessionManager: Lazy<AppRepository>
    private val exportRepository: Lazy<SiteExportViewModel>

    private val postChange = MutableLiveData<JPost>()
    private val editPageRequested = MutableLiveData<Boolean>()
    private val goForward = MutableLiveData<Boolean>()
    private val selectedPostId = MutableLiveData<String>()
    /**
     * Keyed by post id. Insertion order sets the order used by next and previous navigation, by
     * the last-post check, and by the fallback to the first post when the current one is removed.
     */
    private var selectedExportPosts = LinkedHashMap<String, JExportPost>()

    /**
     * The three repositories come from Koin as Lazy values and are resolved the first time .value
     * is read.
     */
    init {
        postRepository = inject()
        sessionManager = inject()
        exportRepository = inject()
    }

    /**
     * Runs after a removal. If the removed post was current and others remain, the first remaining
     * post becomes current: with A, B, C picked and B removed, current moves to A. If nothing
     * remains, current becomes null. Otherwise the current post is left as it was.
     */
    private fun updateSelectedPostId(postId: String) {
        if ((selectedPostId.value == postId) && selectedExportPosts.size > 0) {
            selectedPostId.value = selectedExportPosts.values.first().post.id ?: ""
        } else {
            if (selectedExportPosts.size == 0) {
                selectedPostId.value = null
            }
        }
    }

    /**
     * Entries are converted in insertion order. Null title and text become "" and a null price
     * becomes 0. Filters are converted only when set, otherwise null is passed. Each entry needs a
     * post id and a chosen service before this runs, because both are read with !!.
     */
    private fun buildExportPosts(): ArrayList<BExportPost> {
        val exportPosts = ArrayList<BExportPost>()
        for (exportPost in selectedExportPosts) {
            val value = exportPost.value
            val filters =
                value.filters?.let { FilterHelper.toRequestFilters(JResFilter(it.toMutableList())) }
            exportPosts.add(
                BExportPost(
                    BExportPost.Post(
                        value.post.id!!,
                        value.post.title ?: "",
                        value.post.text ?: "",
                        value.post.price ?: 0
                    ), value.service!!.id, filters
                )
            )
        }
        return exportPosts
    }

    fun findServiceById(serviceId: String): JService? {
        return siteInfo?.categoryServices?.find { it.id == serviceId }
    }

    fun getSiteInfo(): JResSiteInfo? = siteInfo

    fun loadSiteInfo() {
        exportRepository.value.loadSiteInfo()
    }

    fun getExportRepository(): SiteExportViewModel = exportRepository.value

    fun getSessionManager(): AppRepository = sessionManager.value

    fun getGoForward(): MutableLiveData<Boolean> = goForward

    /**
     * Needs at least one picked post, since it indexes the last element of the values.
     */
    fun isLastPostSelected(): Boolean {
        return (selectedPostId.value ==
                selectedExportPosts.values.toTypedArray()[selectedExportPosts.values.toTypedArray().size - 1].post.id)
    }

    /**
     * Requests the given page of posts for the business chosen in the session.
     */
    fun loadPage(page: Int) {
        postRepository.value.loadBusinessPosts(getBusinessId(), page, "-2")
    }

    fun setSelectedPostIndex(selectedPostIndex: Int?) {
        this.selectedPostIndex = selectedPostIndex
    }

    fun setSiteInfo(siteInfo: JResSiteInfo?) {
        this.siteInfo = siteInfo
    }

    fun exportSelectedPosts() {
        val postList = buildExportPosts()
        // When no posts are picked, no export request is made.
        if (postList.isNotEmpty())
            exportRepository.value.exportPosts(postList)
    }

    fun setSelectedFilters(filters: ArrayList<JFilter>) {
        selectedExportPosts[selectedPostId.value]?.filters = filters
    }

    /**
     * Only the arguments that are non-null are written, so updateSelectedPost(price = 5) changes
     * the price and keeps the title and text.
     */
    fun updateSelectedPost(title: String? = null, text: String? = null, price: Long? = null) {
        if (title != null) {
            selectedExportPosts[selectedPostId.value]?.post?.title = title
        }
        if (text != null) {
            selectedExportPosts[selectedPostId.value]?.post?.text = text
        }
        if (price != null) {
            selectedExportPosts[selectedPostId.value]?.post?.price = price
        }
    }

    /**
     * If the service has filters, any filters the post already carries are applied as values onto
     * the service's filter list, and that list then becomes the export's filters. A service
     * without filters leaves the export's earlier filters unchanged.
     */
    fun selectService(selectedService: JService) {
        selectedExportPosts[selectedPostId.value]?.service = selectedService
        if (selectedService.filters != null && selectedService.filters!!.isNotEmpty()) {
            if (selectedExportPosts[selectedPostId.value]?.post?.filters != null &&
                selectedExportPosts[selectedPostId.value]?.post?.filters!!.isNotEmpty()
            ) {
                FilterHelper.applyFilterValues(
                    selectedExportPosts[selectedPostId.value]!!.post.filters,
                    selectedService.filters
                )
            }
            selectedExportPosts[selectedPostId.value]?.filters = selectedService.filters
        }
    }

    /**
     * A second call with the same post removes it again. Adding a post when nothing is current
     * makes the first picked post current.
     */
    fun toggleSelectedPost(post: JPost) {
        val id = post.id!!
        if (selectedExportPosts.containsKey(id)) {
            selectedExportPosts.remove(id)
            updateSelectedPostId(id)
        } else {
            selectedExportPosts[id] = JExportPost(post)
            if (selectedPostId.value == null) {
                selectedPostId.value = selectedExportPosts.values.first().post.id ?: ""
            }
        }
    }

    /**
     * Returns true when the current post has no inventory filters. Otherwise every inventory
     * filter id must appear among the service's filter ids: with inventory ids {1, 2} and service
     * ids {1, 3}, the result is false. service.filters must be non-null in that case.
     */
    fun matchesInventory(service: JService): Boolean {
        val inventoryFilters = selectedExportPosts[selectedPostId.value]?.post?.inventoryFilters
        var matchesInventory = true
        if (inventoryFilters != null && inventoryFilters.isNotEmpty()) {
            for (group in inventoryFilters) {
                for (filter in group.filters) {
                    var isSelected = false
                    for (selectedFilter in service.filters!!) {
                        if (selectedFilter.id == filter.id) {
                            isSelected = true
                        }
                    }
                    if (!isSelected) {
                        matchesInventory = false
                    }
                }
            }
        }
        return matchesInventory
    }

    /**
     * Because forEachIndexed is inline, the return leaves the whole function. Once the current
     * post is found, the next entry becomes current: with A, B, C and current B, current becomes
     * C. Nothing changes if the current post is last or is not found.
     */
    fun selectNextPost() {
        val postList = selectedExportPosts.values.toList()
        var isUpdated = false
        postList.forEachIndexed { index, jExportPost ->
            if (isUpdated) {
                selectedPostId.value = jExportPost.post.id
                return
            }
            if (jExportPost.post.id == selectedPostId.value) {
                if (index == postList.size - 1) {
                    return
                }
                isUpdated = true
            }
        }
    }

    /**
     * Mirrors selectNextPost walking backwards: with A, B, C and current B, current becomes A.
     * Nothing changes when the current post is first.
     */
    fun selectPreviousPost() {
        val postList = selectedExportPosts.values.toList()
        var isUpdated = false
        for (i in postList.indices.reversed()) {
            val jExportPost = postList[i]
            if (isUpdated) {
                selectedPostId.value = jExportPost.post.id
                return
            }
            if (jExportPost.post.id == selectedPostId.value) {
                if (i == 0) {
                    return
                }
                isUpdated = true
            }
        }
    }

    fun getEditPageRequested(): MutableLiveData<Boolean> = editPageRequested

    fun getPostRepository(): FeedRepository = postRepository.value

    fun getSelectedPostId(): MutableLiveData<String> = selectedPostId

    fun getSelectedPostIndex(): Int? = selectedPostIndex

    fun getPostChange(): MutableLiveData<JPost> = postChange

    /**
     * Returns "" when no business is selected.
     */
    fun getBusinessId(): String {
        return getSessionManager().selectedBusiness?.id ?: ""
    }

    /**
     * Returns the map itself, not a copy, so changes a caller makes alter this view model's
     * selection.
     */
    fun getSelectedExportPosts(): LinkedHashMap<String, JExportPost> {
        return selectedExportPosts
    }
}
