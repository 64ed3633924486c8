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

    val reviewRepository = AppRepository(getApplication())
    /**
     * Stays empty until the fragment sets it from its arguments; submitReview always sends it.
     */
    var businessId = ""


    //REVIEWS
    val reviews = arrayListOf<JReview>()
    /**
     * The fragment refuses to submit while the rating is -1.
     */
    var rating = -1//default setting for rate is -1
    var rate: JRate? = null
    val reviewApi: ReviewViewModel? = ReviewViewModel(application)
    val responseLiveData: MutableLiveData<JResponse<JResReviewArray>>? = reviewApi?.reviewsLiveData
    var submittedRate: JRate? = null


    fun loadBusinessReviews(businessId: String, skip: Int) {
        reviewApi?.loadReviews(businessId, skip)
    }

    fun sendRating(rating: Int) {
        reviewApi?.loadMyReviews(rating)
    }

    fun submitReview(rate: Int, text: String) {
        reviewApi?.submitReview(businessId, rate, text)
    }
    var rateLevel = 0
    var submitted = false

}
