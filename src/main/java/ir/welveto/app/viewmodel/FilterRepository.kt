/*
 * Loads filter definitions, either for one service or for the map, into a single filtersLiveData.
 * Each call posts Loading first and then Success or Error, wrapped in ApiResult. Both loaders
 * share the field, so an observer cannot tell which call produced a value. When calls overlap, the
 * last callback to run decides the final state.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.getFilters
import ir.welveto.app.request.getMapFilters

class FilterRepository(private val application: Application) {

    // LiveData for service filters
    val filtersLiveData: MutableLiveData<ApiResult<JResFilter>> by lazy {
        MutableLiveData<ApiResult<JResFilter>>()
    }

    // Load filters for a specific service
    fun loadFilters(serviceId: String, filterType: Int) {
        // Loading is set synchronously before the request starts, so observers see it ahead of any
        // result.
        filtersLiveData.value = ApiResult.Loading()
        ApiContext(application).let {
            // Failures post an Error built with no code or message, so the cause is not passed on.
            it.getFilters(
                serviceId, filterType,
                success = { response ->
                    filtersLiveData.value = ApiResult.Success(response)
                },
                failure = { error ->
                    filtersLiveData.value = ApiResult.Error()
                }
            )
        }
    }

    // Load all filters
    fun loadAllFilters() {
        filtersLiveData.value = ApiResult.Loading()
        ApiContext(application).let {
            // Takes no service id or filter type, and reports through the same states as
            // loadFilters.
            it.getMapFilters(
                success = { response ->
                    filtersLiveData.value = ApiResult.Success(response)
                },
                failure = { error ->
                    filtersLiveData.value = ApiResult.Error()
                }
            )
        }
    }

}
