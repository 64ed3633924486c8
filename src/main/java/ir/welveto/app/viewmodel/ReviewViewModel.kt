/*
 * Loads paged review lists and submits ratings, publishing results through two LiveData. Both list
 * loads write to the same reviewsLiveData, so the last response to arrive is what observers see.
 * The list loads post no Loading state and report failure as null. Submitting a review posts
 * Loading, then Success or Error, each wrapped in a new SingleEvent.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JRate
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResReviewArray
import ir.welveto.app.models.util.SingleEvent
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.reviewList
import ir.welveto.app.request.submitReview

class ReviewViewModel(private var application: Application) {

    val reviewsLiveData: MutableLiveData<JResponse<JResReviewArray>> by lazy {
        MutableLiveData()
    }

    val rateLiveData: MutableLiveData<SingleEvent<ApiResult<JRate>>> by lazy {
        MutableLiveData()
    }

    fun loadReviews(businessId: String, page: Int) {
        ApiContext(application).reviewList(
            businessId,
            page,
            { response ->
                reviewsLiveData.value = response
            },
            {
                // Observers must treat null as the failure case, since no error detail is kept.
                reviewsLiveData.value = null
            }
        )
    }

    fun loadMyReviews(page: Int) {
        ApiContext(application).reviewList(
            null,
            page,
            { response ->
                reviewsLiveData.value = response
            },
            {
                reviewsLiveData.value = null
            }
        )
    }

    fun submitReview(businessId: String, rating: Int, text: String) {
        // Every state gets a fresh SingleEvent, so a repeated state still reaches observers as a
        // new object.
        rateLiveData.value = SingleEvent(ApiResult.Loading())
        ApiContext(application).submitReview(
            businessId,
            rating,
            text,
            { response ->
                rateLiveData.value = SingleEvent(ApiResult.Success(response))
            },
            { response ->
                rateLiveData.value =
                    SingleEvent(ApiResult.Error(code = response.code, message = response.message))
            }
        )
    }

}
