/*
 * Serves a business detail screen by forwarding detail fetches, dial requests and post paging to
 * repositories inherited from the feed view model, whose live data the screen observes. The
 * tracking call is sent at most once for each view model instance.
 */
package ir.welveto.app.app.businessdetail

import android.app.Application
import ir.welveto.app.app.feed.FeedViewModel
import ir.welveto.app.models.JBusinessDetail
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResBusinessDetail

class BusinessDetailViewModel(application: Application) : FeedViewModel(application), org.koin.core.KoinComponent {

    var business: JBusinessDetail? = null

    val businessDetailResult =  businessRepository?.businessDetailLive

    init {
        // Points the inherited posts stream at the feed repository's posts, so pages requested
        // through loadPosts arrive there.
        postsLive = feedRepository.postsLiveData
    }

    fun dialBusiness(businessId: String) {
        businessRepository?.dialBusiness(businessId)
    }

    fun fetchBusinessDetail(businessId: String, businessIdc: String) {
        businessRepository?.fetchBusinessDetail(businessId, businessIdc)
    }

    // loads one page of the business's posts
    fun loadPosts(
        businessId: String,
        businessIdc: String,
        page: Int
    ) {
        feedRepository.loadBusinessPosts(businessId, page, businessIdc = businessIdc)
    }

    private var requested = false

    /**
     * An empty id neither tracks nor sets the flag, so a later call with a real id still tracks.
     */
    fun trackBusinessOnce(businessId: String) {
        if (businessId.isNotEmpty() && !requested) {
            interactionRepository.trackBusiness(businessId)
            requested = true

        }
    }



    var selectedPageIndex: Int = 0
    var page: Int = 0
    var endReached: Boolean = false
}
