/*
 * Wraps the app's search requests as LiveData streams that a screen can observe. Most methods
 * follow the same order: set a Loading state, build a new ApiContext for the call, then have the
 * success or failure callback overwrite that state. The search and feed requests get their
 * coordinates from MySharedPref, in the same way. The class keeps no state beyond these LiveData
 * fields, so calls can be made in any order.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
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
import ir.welveto.app.request.businessSearch
import ir.welveto.app.request.businessSearchRecommends
import ir.welveto.app.net.requests.postSearchFeed
import ir.welveto.app.request.searchKeywords

class SearchViewModel(private val application: Application) {

    val recommendLiveData: MutableLiveData<ApiResult<JResSearchRecommend>> by lazy { MutableLiveData<ApiResult<JResSearchRecommend>>() }

    val resultLiveData: MutableLiveData<ApiResult<JResSearchResult>> by lazy { MutableLiveData<ApiResult<JResSearchResult>>() }
    /**
     * Only searchResults writes here, not resultLiveData, and each result is wrapped in
     * SingleEvent, so the two search methods report to separate observers.
     */
    val singleResultEvent: MutableLiveData<SingleEvent<ApiResult<JResSearchResult>>> by lazy { MutableLiveData<SingleEvent<ApiResult<JResSearchResult>>>() }

    /**
     * Holds the feed list directly, with no ApiResult wrapper, so there is no Loading or Error
     * state. A failure, or a response with no result data, sets null, and observers must treat
     * null as "nothing to show".
     */
    val feedLiveData: MutableLiveData<ArrayList<JFeedItem>> by lazy { MutableLiveData<ArrayList<JFeedItem>>() }

    val keywordLiveData: MutableLiveData<ApiResult<JResSearchKeyword>> by lazy { MutableLiveData<ApiResult<JResSearchKeyword>>() }

    fun loadRecommendations() {
        recommendLiveData.setValue(ApiResult.Loading())
        ApiContext(application).businessSearchRecommends(
            success = { recommendLiveData.setValue(ApiResult.Success(it)) },
            failure = { recommendLiveData.setValue(ApiResult.Error(it.code, it.message))
            })
    }

    /**
     * On success, the response's tag is set to the keyword that was requested, so an observer can
     * check which input a late response belongs to.
     */
    fun searchKeywords(keyword: String) {
        keywordLiveData.setValue(ApiResult.Loading())
        ApiContext(application).searchKeywords(
            keyword,
            { keywordLiveData.setValue(ApiResult.Success(it.apply { it.tag = keyword })) },
            { keywordLiveData.setValue(ApiResult.Error(it.code, it.message)) })
    }

    /**
     * Differs from search: it sends zoom and distance instead of paging, and it sends no menu or
     * service-code values.
     */
    fun searchResults(
        lat: Double,
        lng: Double,
        zoom: Double,
        distance: Float,
        category: String?,
        query: String?,
        filters: List<BFilter>?,
    ) {
        singleResultEvent.setValue(SingleEvent(ApiResult.Loading()))
        ApiContext(
                application,
                "search"
            ).businessSearch(
            keyword = query,
            latitude = lat,
            longitude = lng,
            zoom = zoom,
            distance = distance,
            serviceId = category,
            filters = filters,
            success = {
                singleResultEvent.setValue(SingleEvent(ApiResult.Success(it)))
            },
            failure = {
                singleResultEvent.setValue(SingleEvent(ApiResult.Error(it.code, it.message)))
            })
    }

    /**
     * Only page, keyword, filtered (sent as hasMenu), pageSize (sent as limit), serviceIdc,
     * category, filters and the resolved location reach the request.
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
        val myUserSettings = MySharedPref(application).userLocationData
        // Without a region, the city's location is used when known; otherwise the stored user location
        val myLatLng = if (myUserSettings?.region == null && myUserSettings?.city?.latLng() != null)
            myUserSettings.city?.latLng()
        else MySharedPref(application).userLatLng
        // An explicit latLng always wins over stored settings. For example, with no latLng, a null
        // region and a city that has coordinates, the city's coordinates are sent. If every source
        // is null, latitude and longitude go out as null.
        val userLatLng = latLng ?: myLatLng
        this.resultLiveData.setValue(ApiResult.Loading())
        ApiContext(
                application,
                "search"
            ).businessSearch(
            page = page,
            keyword = keyword,
            latitude = userLatLng?.latitude,
            longitude = userLatLng?.longitude,
            hasMenu = filtered,
            limit = pageSize,
            serviceIdCode = serviceIdc,
            serviceId = category,
            filters = filters,
            success = {
                this.resultLiveData.setValue(ApiResult.Success(it))
            },
            failure = {
                this.resultLiveData.setValue(ApiResult.Error(it.code, it.message))
            })
    }

    /**
     * Unlike the other loaders, it posts no Loading state first. It also takes its location only
     * from stored settings and never from a caller argument.
     */
    fun loadFeed(
        keyword: String, page: Int,
        pageLimit: Int?,
        sort: String?,
        publish:  Pair<String, String>?,
        filters: List<BFilter>?)
    {
        val myUserSettings = MySharedPref(application).userLocationData
        val myLatLng = if (myUserSettings?.region == null && myUserSettings?.city?.latLng() != null)
            myUserSettings.city?.latLng()
        else MySharedPref(application).userLatLng
        // Converts the LatLng into a latitude-to-longitude Pair, the form postSearchFeed accepts.
        // This stays null when no location is stored.
        val userLocation = (myLatLng?.let { myLatLng.latitude to myLatLng.longitude })
        ApiContext(application).postSearchFeed(
            page = page,
            keyword = keyword,
            limit = pageLimit,
            sort = sort,
            extraProperty = publish,
            filters = filters,
            location = userLocation,
            success = { this.feedLiveData.setValue(it.result?.data) },
            failure = { this.feedLiveData.setValue(null) }
        )
    }

}
