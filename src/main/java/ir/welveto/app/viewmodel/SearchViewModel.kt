package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.t
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.body.BFilter
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResSearchKeyword
import ir.welveto.app.models.response.JResSearchRecommend
import ir.welveto.app.models.response.JResSearchResult
import ir.welveto.app.models.util.SingleEvent
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.BusinessSearchRequests
import ir.welveto.app.request.SearchRecommendsRequests
import ir.welveto.app.request.requests.SearchFeedRequests
import ir.welveto.app.request.searchKeywords

class SearchViewModel(private val application: Application) {

    val recommendLiveData: t<ApiResult<JResSearchRecommend>> by lazy { t<ApiResult<JResSearchRecommend>>() }

    val resultLiveData: t<ApiResult<JResSearchResult>> by lazy { t<ApiResult<JResSearchResult>>() }
    /**
     * Filled only by searchResults, so its results stay apart from the paged results that search()
     * posts to resultLiveData.
     */
    val singleResultEvent: t<SingleEvent<ApiResult<JResSearchResult>>> by lazy { t<SingleEvent<ApiResult<JResSearchResult>>>() }

    val feedLiveData: t<ArrayList<JFeedItem>> by lazy { t<ArrayList<JFeedItem>>() }

    val keywordLiveData: t<ApiResult<JResSearchKeyword>> by lazy { t<ApiResult<JResSearchKeyword>>() }

    fun loadRecommendations() {
        // Loading is set before the request starts, so it always comes before the Success or Error
        // from a callback.
        recommendLiveData.o(ApiResult.Loading())
        SearchRecommendsRequests.fetchSearchRecommends(
            ctx = ApiContext(application),
            onSuccess = { recommendLiveData.o(ApiResult.Success(it)) },
            onFailure = { recommendLiveData.o(ApiResult.Error(it.code, it.message))
            })
    }

    fun searchKeywords(keyword: String) {
        keywordLiveData.o(ApiResult.Loading())
        ApiContext(application).searchKeywords(
            keyword,
            { keywordLiveData.o(ApiResult.Success(it.apply { it.tag = keyword })) },
            { keywordLiveData.o(ApiResult.Error(it.code, it.message)) })
    }

    fun searchResults(
        lat: Double,
        lng: Double,
        radius: Double,
        minRate: Float,
        category: String?,
        query: String?,
        filters: List<BFilter>?,
    ) {
        // Every call wraps its state in a new SingleEvent, Loading included.
        singleResultEvent.o(SingleEvent(ApiResult.Loading()))
        BusinessSearchRequests.searchBusiness(
            ctx = ApiContext(
                application,
                "search"
            ),
            query = query,
            lat = lat,
            lng = lng,
            radius = radius,
            minRate = minRate,
            category = category,
            filters = filters,
            onSuccess = {
                singleResultEvent.o(SingleEvent(ApiResult.Success(it)))
            },
            onFailure = {
                singleResultEvent.o(SingleEvent(ApiResult.Error(it.code, it.message)))
            })
    }

    /**
     * pageSize defaults to 50. Without latLng the stored location decides the position.
     */
    fun search(
        filtered: Boolean = false,
        page: Int,
        pageSize: Int = 50,
        sort: String? = null,
        keyword: String,
        isOpenNow: Boolean? = null,
        category: String? = null,
        serviceIdc: String = "",
        latLng: LatLng? = null,
        filters: List<BFilter>? = null
    ) {
        val myUserSettings = MySharedPref(application).getUserLocationData()
        // Without a region, the city's location is used when known; otherwise the stored user location
        val myLatLng = if (myUserSettings?.region == null && myUserSettings?.city?.latLng() != null)
            myUserSettings.city?.latLng()
        else MySharedPref(application).userLatLng
        // An explicit latLng overrides the stored location. If both are null, lat and lng are sent
        // as null.
        val userLatLng = latLng ?: myLatLng
        this.resultLiveData.o(ApiResult.Loading())
        BusinessSearchRequests.searchBusiness(
            ctx = ApiContext(
                application,
                "search"
            ),
            page = page,
            query = keyword,
            lat = userLatLng?.b(),
            lng = userLatLng?.c(),
            filtered = filtered,
            pageSize = pageSize,
            serviceIdc = serviceIdc,
            sort = sort,
            category = category,
            isOpenNow = isOpenNow,
            filters = filters,
            onSuccess = {
                this.resultLiveData.o(ApiResult.Success(it))
            },
            onFailure = {
                this.resultLiveData.o(ApiResult.Error(it.code, it.message))
            })
    }

    fun loadFeed(
        keyword: String, page: Int,
        pageLimit: Int?,
        sort: String?,
        publish:  Pair<String, String>?,
        filters: List<BFilter>?)
    {
        val myUserSettings = MySharedPref(application).getUserLocationData()
        // Uses the same region/city rule as search(), but there is no caller override here.
        val myLatLng = if (myUserSettings?.region == null && myUserSettings?.city?.latLng() != null)
            myUserSettings.city?.latLng()
        else MySharedPref(application).userLatLng
        // Null when no location is stored, so the feed is requested with no user location.
        val userLocation = (myLatLng?.let { myLatLng.b() to myLatLng.c() })
        // On failure the feed is set to null with no code or message, so observers must handle a
        // null list.
        SearchFeedRequests.fetchFeed(
            ctx = ApiContext(application),
            page = page,
            key = keyword,
            pageLimit = pageLimit,
            sort = sort,
            publish = publish,
            filters = filters,
            userLocation = userLocation,
            onSuccess = { this.feedLiveData.o(it.result.data) },
            onFailure = { this.feedLiveData.o(null) }
        )
    }

}
