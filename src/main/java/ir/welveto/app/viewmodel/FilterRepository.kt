package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.FiltersRequests
import ir.welveto.app.request.MapFiltersRequests

class FilterRepository(private val application: Application) {

    // LiveData for service filters
    val filtersLiveData: MutableLiveData<ApiResult<JResFilter>> by lazy {
        MutableLiveData<ApiResult<JResFilter>>()
    }

    // Load filters for a specific service
    fun loadFilters(serviceId: String, requestId: Int) {
        // Loading is emitted first, so on each call observers see Loading followed by Success or
        // Error.
        filtersLiveData.value = ApiResult.Loading()
        ApiContext(application).let {
            FiltersRequests.getFilters(
                it, serviceId, requestId,
                successRequest = { response ->
                    filtersLiveData.value = ApiResult.Success(response)
                },
                errorListener = { error ->
                    filtersLiveData.value = ApiResult.Error()
                }
            )
        }
    }

    // Load all filters
    fun loadAllFilters() {
        // This shares filtersLiveData with loadFilters. If both run at once, whichever response
        // arrives last is the value left. Error carries no details here.
        filtersLiveData.value = ApiResult.Loading()
        ApiContext(application).let {
            MapFiltersRequests.getMapFilters(
                it,
                successRequest = { response ->
                    filtersLiveData.value = ApiResult.Success(response)
                },
                errorListener = { error ->
                    filtersLiveData.value = ApiResult.Error()
                }
            )
        }
    }

}
