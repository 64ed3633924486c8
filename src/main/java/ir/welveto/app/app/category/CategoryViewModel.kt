/*
 * Passes calls through to a ServiceGroupRepository for the category screens. loadServices returns
 * the repository's LiveData for a service, with null used for the top level, and refresh clears
 * the repository cache. getServiceGroup looks groups up by id in the repository's serviceGroups.
 * It also holds one selected service that screens can set and read back.
 */
package ir.welveto.app.app.category

import android.app.Application
import androidx.lifecycle.LiveData
import ir.welveto.app.app.feed.FeedViewModel
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JService
import ir.welveto.app.models.ServiceGroup
import ir.welveto.app.viewmodel.ServiceGroupRepository

class CategoryViewModel(app: Application) : FeedViewModel(app) {
    private val repository: ServiceGroupRepository = ServiceGroupRepository(app)

    fun refresh(){
        repository.clearCache()
    }

    fun loadServices(service: JService?): LiveData<ApiResult<ServiceGroup>> {
        return repository.fetchServiceGroup(service)
    }

    private var selectedService=null as JService?
     fun getSelectedService(): JService? {
        return selectedService
    }
    /**
     * returns the service group with the specified id from the repository's services
     */
    fun getServiceGroup(id: String): ServiceGroup? {
        return repository.serviceGroups[id]
    }
    fun setSelectedService(service: JService?) {
        selectedService = service
    }
}
