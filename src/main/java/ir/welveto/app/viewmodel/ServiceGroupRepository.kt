/*
 * Fetches the children of a service, wraps them in a ServiceGroup and caches each group by service
 * id. Every fetch returns a new LiveData that moves from Loading to Success or Error, and every
 * fetch goes to the network; the cache is read only to find the parent's service.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.JService
import ir.welveto.app.models.ServiceGroup
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.serviceList

class ServiceGroupRepository(private val app: Application) {

    /**
     * Keys may be null, because a null service is fetched under a null id. clearCache is the only
     * way entries are removed.
     */
    val serviceGroups = HashMap<String?, ServiceGroup>()

    fun clearCache() {
        serviceGroups.clear()
    }

    fun fetchServiceGroup(service: JService?): MutableLiveData<ApiResult<ServiceGroup>> {
        val result = MutableLiveData<ApiResult<ServiceGroup>>()
        val id = service?.id
        result.setValue(ApiResult.Loading())

        // Requests page 0. The parent link is set only if the parent's group is still in the
        // cache.
        ApiContext(app).serviceList(
            0, id, success = {
                val parentService = serviceGroups[service?.parent]?.service
                val newGroup = ServiceGroup(service, parentService, it.result?.data?.toCollection(ArrayList()))
                serviceGroups[id] = newGroup
                result.setValue(
                    ApiResult.Success(
                        JResponse(it.code, it.message, newGroup)
                    )
                )
            }, failure = {
                result.setValue(ApiResult.Error(it.code, it.message))
            }
        )
        return result
    }
}
