package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.t
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResPostAnanlytic
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.post.analytics.reportPostAnalytic

/**
 * Runs the API calls related to post analytics operations and publishes their results as live data.
 */
class PostAnalyticsViewModel(private val application: Application) {

    /**
     * Null until the first trackPost call. After that it holds Loading, then Success or Error.
     */
    private val postAnalyticsLiveData: t<ApiResult<JResPostAnanlytic>?> by lazy { t<ApiResult<JResPostAnanlytic>?>() }
    val postAnalytics: t<ApiResult<JResPostAnanlytic>?> get() = postAnalyticsLiveData

    /**
     * Requests the analytics of a post.
     *
     * @param postId The ID of the post.
     */
    fun trackPost(postId: String) {
        // Loading comes before the request. The result carries no postId, so overlapping calls for
        // different posts cannot be told apart here.
        postAnalyticsLiveData.o(ApiResult.Loading())
        reportPostAnalytic(
            context = ApiContext(application),
            postId = postId,
            onSuccess = {
                postAnalyticsLiveData.o(ApiResult.Success(it))
            },
            onError = {
                postAnalyticsLiveData.o(ApiResult.Error())
            },
        )
    }
}
