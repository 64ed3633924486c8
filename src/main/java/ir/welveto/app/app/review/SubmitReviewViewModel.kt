/*
 * Holds the state of the review screens: business id, chosen rating, submitted rate and paging
 * flags. It sends every request through a ReviewViewModel it creates itself, and the fragments
 * read the results from that object's LiveData.
 */
package ir.welveto.app.app.review

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.JRate
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.JReview
import ir.welveto.app.models.response.JResReviewArray
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.ReviewViewModel

class SubmitReviewViewModel(application: Application) : BaseViewModel(application) {

    val userRepository = AppRepository(getApplication())
    var businessId = ""


    //REVIEWS
    val reviews = arrayListOf<JReview>()
    var rating = -1//default setting for rate is -1
    var rate: JRate? = null
    val reviewApi: ReviewViewModel? = ReviewViewModel(application)
    /**
     * This is the same LiveData object as reviewApi's reviewsLiveData, so loadBusinessReviews and
     * loadMyReviews both deliver into it.
     */
    val responseLiveData: MutableLiveData<JResponse<JResReviewArray>>? = reviewApi?.reviewsLiveData
    var submittedRate: JRate? = null


    fun loadBusinessReviews(businessId: String, page: Int) {
        reviewApi?.loadReviews(businessId, page)
    }

    fun loadMyReviews(page: Int) {
        reviewApi?.loadMyReviews(page)
    }

    /**
     * Uses the stored businessId, so that field must be set before this is called.
     */
    fun submitReview(rate: Int, text: String) {
        reviewApi?.submitReview(businessId, rate, text)
    }
    var page = 0
    var isLastPage = false

}
