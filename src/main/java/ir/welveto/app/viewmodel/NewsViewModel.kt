package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResNewsList
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.news.newsList
import ir.welveto.app.request.news.newsSeen
import java.util.Date

/**
 * Runs the API calls related to news operations and publishes their results as live data.
 */
class NewsViewModel(private val application: Application) {

    val newsLiveData: MutableLiveData<ApiResult<JResNewsList>?> by lazy { MutableLiveData<ApiResult<JResNewsList>?>() }
    val news: MutableLiveData<ApiResult<JResNewsList>?> get() = newsLiveData

    private val newsDateLiveData: MutableLiveData<ApiResult<Any?>?> by lazy { MutableLiveData<ApiResult<Any?>?>() }
    val newsDate: MutableLiveData<ApiResult<Any?>?> get() = newsDateLiveData

    /**
     * Loads a list of news articles.
     *
     * @param page The page number to load.
     */
    fun loadNews(page: Int) {
        // Loading comes first, and each page request asks for 30 items.
        newsLiveData.setValue(ApiResult.Loading())
        ApiContext(application).newsList(
            pageNo = page,
            limit = 30,
            success = {
                newsLiveData.setValue(ApiResult.Success(it))
            },
            {
                // This lambda is passed by position after onSuccess. It sets null instead of an
                // Error result, so observers of news must treat null after Loading as a failed
                // load.
                newsLiveData.setValue(null)
            },
        )
    }

    /**
     * Sends the news request for the given date.
     *
     * @param date The date to send.
     */
    fun markNewsSeen(date: Date?) {
        // Loading comes first and the date is passed to newsSeen. On failure null is set
        // rather than Error, as in loadNews.
        newsDateLiveData.setValue(ApiResult.Loading())
        ApiContext(application).newsSeen(
            creationAfter = date,
            success = {
                newsDateLiveData.setValue(ApiResult.Success(it))
            },
            {
                newsDateLiveData.setValue(null)
            },
        )
    }

}
