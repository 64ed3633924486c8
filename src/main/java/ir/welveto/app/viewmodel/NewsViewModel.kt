package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.t
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResNewsList
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.news.fetchNewsList
import ir.welveto.app.request.news.markNewsSeen
import java.util.Date

/**
 * Runs the API calls related to news operations and publishes their results as live data.
 */
class NewsViewModel(private val application: Application) {

    private val newsLiveData: t<ApiResult<JResNewsList>?> by lazy { t<ApiResult<JResNewsList>?>() }
    val news: t<ApiResult<JResNewsList>?> get() = newsLiveData

    private val newsDateLiveData: t<ApiResult<Any?>?> by lazy { t<ApiResult<Any?>?>() }
    val newsDate: t<ApiResult<Any?>?> get() = newsDateLiveData

    /**
     * Loads a list of news articles.
     *
     * @param page The page number to load.
     */
    fun loadNews(page: Int) {
        // Loading comes first, and each page request asks for 30 items.
        newsLiveData.o(ApiResult.Loading())
        fetchNewsList(
            context = ApiContext(application),
            page = page,
            sizePage = 30,
            onSuccess = {
                newsLiveData.o(ApiResult.Success(it))
            },
            {
                // This lambda is passed by position after onSuccess. It sets null instead of an
                // Error result, so observers of news must treat null after Loading as a failed
                // load.
                newsLiveData.o(null)
            },
        )
    }

    /**
     * Sends the news request for the given date.
     *
     * @param date The date to send.
     */
    fun loadNewsByDate(date: Date) {
        // Loading comes first and the date is passed to markNewsSeen. On failure null is set
        // rather than Error, as in loadNews.
        newsDateLiveData.o(ApiResult.Loading())
        markNewsSeen(
            context = ApiContext(application),
            date = date,
            onSuccess = {
                newsDateLiveData.o(ApiResult.Success(it))
            },
            {
                newsDateLiveData.o(null)
            },
        )
    }

}
