/*
 * Mirrors services stored through a Room DAO into LiveData and runs service lookups against the
 * API. The init block calls observeServices, which obtains the DAO and feeds its live data into
 * servicesLiveData and into tagsLiveData. saveServices writes through the same DAO on a background
 * thread, so those observers refresh after a save. Each network method creates a fresh ApiContext
 * and posts its result to its own LiveData.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.MyRoomDatabase
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.dao.ServiceDao
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JService
import ir.welveto.app.models.response.JResGetService
import ir.welveto.app.models.response.JResServiceArray
import ir.welveto.app.models.util.SingleEvent
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.getService
import ir.welveto.app.request.serviceList
import org.jetbrains.anko.doAsync

class ServiceRepository(private val application: Application) {
    private var dao: ServiceDao? = null
    val servicesLiveData by lazy { MediatorLiveData<Array<JService>>() }
    val tagsLiveData by lazy { MediatorLiveData<ArrayList<MyTagView.TagItem>>() }
    val filteredServicesLiveData by lazy { MutableLiveData<ArrayList<JService>>() }
    val serviceEventLiveData by lazy { MutableLiveData<SingleEvent<ApiResult<JResGetService>>>() }
    val searchResultLiveData by lazy { MutableLiveData<ApiResult<JResServiceArray>>() }

    init {
        observeServices()
    }

    /**
     * A null type keeps every service; otherwise only services whose type equals it are kept. For
     * example, services of types 0, 1 and 0 with type 0 give two tags. Each tag carries the
     * service id, the icon, the name, two false flags, an empty string and the service itself.
     */
    fun buildTags(
        services: Array<JService>,
        tagIcon: String = "",
        type: Int? = null
    ): ArrayList<MyTagView.TagItem> {
        val list = ArrayList<MyTagView.TagItem>()
        for (s in services) {
            if (type == null || s.type == type) list.add(
                MyTagView.TagItem(
                    s.id,
                    tagIcon,
                    s.name,
                    false,
                    false,
                    "",
                    s
                )
            )
        }
        return list
    }

    fun fetchService(serviceIdc: String) {
        // The loading, success and error states are each wrapped in a SingleEvent.
        serviceEventLiveData.value = SingleEvent(ApiResult.Loading())
        ApiContext(application).getService(serviceIdc, {
            serviceEventLiveData.value = SingleEvent(ApiResult.Success(it))
        }, {
            serviceEventLiveData.value =
                SingleEvent(ApiResult.Error(it.code, it.message))
        })
    }

    // Replaces the stored services on a background thread
    fun saveServices(services: Array<JService>) {
        // If dao is null, nothing is written. Clearing before updating makes the stored set match
        // the given array, so an empty array leaves no services stored.
        doAsync {
            val d = dao
            if (d != null) {
                d.clearServices()
                d.updateServices(*services)
            }
        }
    }

    /**
     * This runs from init. A second call would add the same DAO source again with a new observer,
     * which MediatorLiveData rejects.
     */
    fun observeServices() {
        val db = MyRoomDatabase.getInstance(application)
        // If getInstance returns null, dao stays null, neither LiveData is ever fed, and
        // saveServices does nothing.
        if (db != null) dao = db.serviceDao()
        val d = dao
        if (d != null) {
            servicesLiveData.addSource(d.servicesLiveData) {
                servicesLiveData.value = it
            }
            tagsLiveData.addSource(d.servicesLiveData) {
                // Tags are built only from services of type 0, with an empty icon.
                tagsLiveData.value = buildTags(it, "", 0)
            }
        }
    }

    fun searchServices(type: Int?, serviceId: String?, keyword: String) {
        searchResultLiveData.value = ApiResult.Loading()
        ApiContext(application).serviceList(
            type,
            serviceId,
            keyword,
            success = { searchResultLiveData.value = ApiResult.Success(it) },
            failure = { searchResultLiveData.value = ApiResult.Error(it.code, it.message) }
        )
    }
    /**
     * Unlike searchServices, this sets no Loading state. Both a failure and a response without
     * data leave the value null.
     */
    fun fetchServicesByType(type: Int?, serviceId: String?) {
        ApiContext(application).serviceList(
            type,
            serviceId,
            success = { filteredServicesLiveData.value = it.result?.data },
            failure = { filteredServicesLiveData.value = null }
        )
    }
}
