package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResPostAnanlytic
import ir.welveto.app.request.ApiContext
import ir.welveto.app.api.post.reportPostAnalytic

/**
 * Runs the API calls related to post analytics operations and publishes their results as live data.
 */
class PostAnalyticsViewModel(private val application: Application) {

    /**
     * Null until the first trackPost call. After that it holds Loading, then Success or Error.
     */
    private val postAnalyticsLiveData: MutableLiveData<ApiResult<JResPostAnanlytic>?> by lazy { MutableLiveData<ApiResult<JResPostAnanlytic>?>() }
    val postAnalytics: MutableLiveData<ApiResult<JResPostAnanlytic>?> get() = postAnalyticsLiveData

    /**
     * Requests the analytics of a post.
     *
     * @param postId The ID of the post.
     */
    fun trackPost(postId: String) {
        // Loading comes before the request. The result carries no postId, so overlapping calls for
        // different posts cannot be told apart here.
        postAnalyticsLiveData.setValue(ApiResult.Loading())
        ApiContext(application).reportPostAnalytic(
            postId = postId,
            success = {
                postAnalyticsLiveData.setValue(ApiResult.Success(it))
            },
            failure = {
                postAnalyticsLiveData.setValue(ApiResult.Error())
            },
        )
    }
}
