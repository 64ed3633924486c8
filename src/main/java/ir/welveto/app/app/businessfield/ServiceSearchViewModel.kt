/*
 * Manages the pending service selection for the search screen on top of the application-wide
 * AppStateHolder. toggleService adds or removes entries in selectedServices. markSelected copies
 * that state onto the isSelected flags of loaded services and containers. buildTags turns it into
 * tag items. commitSelection moves the pending list into services and clears it. Fetched results
 * come through filteredServices, which is the repository's own LiveData.
 */
package ir.welveto.app.app.businessfield

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.services.ServiceViewModel
import ir.welveto.app.helpers.AppStateHolder
import ir.welveto.app.models.JService
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.viewmodel.ServiceRepository

class ServiceSearchViewModel(
    private val application: Application,
    serviceRepo: ServiceRepository,
) : ServiceViewModel(
    application,
    serviceRepo
) {

    /**
     * This is the application's shared holder, so pending and committed selections outlive this
     * ViewModel and are visible to other screens.
     */
    internal val selection: AppStateHolder =
        (application as MyApplication).dictionary

    val filteredServices: MutableLiveData<ArrayList<JService>> = serviceRepo.filteredServicesLiveData
    val tagData: MutableLiveData<ArrayList<MyTagView.TagItem>> = MutableLiveData<ArrayList<MyTagView.TagItem>>()
    private var page: Int = 0
    var parentServiceId: String? = null
    var category: String? = null

    /**
     * Overwrites services with the pending list and then empties the pending list. A second call
     * with nothing pending therefore leaves services empty.
     */
    fun commitSelection() {
        selection.services.clear()
        selection.services.addAll(selection.selectedServices)
        selection.selectedServices.clear()
    }

    /**
     * Removes only the first entry with a matching id and returns right away, so removeAt never
     * shifts an index the loop still uses.
     */
    internal fun removeServiceById(serviceId: String): Boolean {
        for (i in 0 until selection.selectedServices.size) {
            val service = selection.selectedServices[i]
            if (service.id == serviceId) {
                selection.selectedServices.removeAt(i)
                return true
            }
        }
        return false
    }

    fun reloadServices() {
        getServiceRepository().fetchServicesByType(page, parentServiceId)
    }

    /**
     * Every flag is reset to false first and then set to true on an id match, so services that
     * were deselected lose their mark. Containers with a null or empty serviceList are skipped.
     */
    fun markSelected(services: ArrayList<JService>) {

        for (service in services) {
            service.isSelected = false
            for (selectedService in selection.selectedServices) {
                if (selectedService.id == service.id) {
                    service.isSelected = true
                }
            }
        }

        if (!getContainers().isNullOrEmpty())
            for (container in getContainers()) {
                if (container.serviceList.isNullOrEmpty())
                    continue

                for (service in container.serviceList!!) {
                    service.isSelected = false
                    for (selectedService in selection.selectedServices) {
                        if (selectedService.id == service.id) {
                            service.isSelected = true
                        }
                    }
                }
            }
    }

    /**
     * With no pending selection the repository is not called and an empty tag list is posted.
     */
    fun buildTags(icon: String) {
        if (selection.selectedServices.isNotEmpty())
            tagData.value = getServiceRepository().buildTags(selection.selectedServices.toTypedArray(), icon)
        else
            tagData.value = arrayListOf()
    }

    /**
     * Net effect is a toggle by id: an existing id is removed, otherwise the service is added. The
     * size check only skips the search when the list is empty.
     */
    fun toggleService(service: JService) {
        if (selection.selectedServices.size > 0) {
            if (!removeServiceById(service.id)) {
                selection.selectedServices.add(service)
            }
        } else {
            selection.selectedServices.add(service)
        }
    }

    /**
     * Fixed colour resources, passed by position into TagViewColorData.
     */
    fun getTagColors(): TagViewColorData = TagViewColorData(
        R.color.background_white_black,
        R.color.background_white_black,
        R.color.border_grayLight,
        R.color.border_grayLight,
        R.color.text_black_white,
        R.color.text_black_white,
        R.color.text_grayLight,
        R.color.text_grayLight,
    )
}
