/*
 * Holds the service selection screen's state on top of ServiceViewModel: values copied from the
 * fragment's arguments and the application's shared session, plus list filters applied before
 * items reach the adapter.
 */
package ir.welveto.app.app.eventmap

import android.app.Application
import ir.welveto.app.MyApplication
import ir.welveto.app.app.services.ServiceViewModel
import ir.welveto.app.models.JService
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.ServiceRepository

class ServiceSelectionViewModel(
    application: Application,
    private val userRepo: AppRepository,
    serviceRepo: ServiceRepository
) :
    ServiceViewModel(application, serviceRepo) {

    private val application = application
    val userSession = (application as MyApplication).dictionary
    val servicesLiveData = serviceRepo.filteredServicesLiveData
    var parentId: String? = null
    var previousCompleteName: String? = null
    var c2cEnabled = false
    var localServices: ArrayList<JService>? = null
    /**
     * Keeps items whose parent equals parentId exactly, so a null parentId keeps only items with a
     * null parent.
     */
    fun filterByParent(serviceList: ArrayList<JService>, parentId: String?): ArrayList<JService> {
        val result = ArrayList<JService>()
        serviceList.forEach {
            if (it.parent == parentId) result.add(it)
        }
        return result
    }

    fun fetchServices(type: Int) {
        getServiceRepository().fetchServicesByType(type, parentId)
    }

    /**
     * Filters only when isBusinessSame and c2cEnabled both hold; items with c2c null or true stay,
     * only an explicit false is removed.
     */
    fun filterC2c(serviceList: ArrayList<JService>): ArrayList<JService> {
        return if (userRepo.isBusinessSame() && c2cEnabled) serviceList.filter { it.c2c != false }
            .let { ArrayList(it) } else serviceList
    }

    fun clearSelectedService() {
        userSession.selectedService = null
    }
}
