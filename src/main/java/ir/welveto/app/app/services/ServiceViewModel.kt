/*
 * Holds a search query and a list of services, and groups the services by their ancestor chain for
 * display. groupServices drops services marked as having children, then puts each remaining
 * service into a ServiceContainer keyed by its parents' ids, and getContainers exposes the result.
 * reset empties all state in place. searchServices asks the repository only once setQuery has
 * stored a non-empty query.
 */
package ir.welveto.app.app.services

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.JService
import ir.welveto.app.models.view.ServiceContainer
import ir.welveto.app.viewmodel.ServiceRepository

open class ServiceViewModel(application: Application,
                       private val serviceRepo: ServiceRepository
) : BaseViewModel(application) {

    private var query = ""
    private var services = ArrayList<JService>()

    /**
     * Maps a dotted parent-id path to its container and is rebuilt on every groupServices call.
     */
    private var containersByKey = HashMap<String, ServiceContainer>()
    private var containers = ArrayList<ServiceContainer>()

    /**
     * Joins the ids in order with dots, for example ids 3 then 7 give "3.7". An empty path gives
     * null, so the caller skips it.
     */
    private fun buildIdPath(servicePath: ArrayList<JService>): String? {
        if (servicePath.isEmpty()) return null

        var path = ""
        servicePath.forEach {
            if (path.isNotEmpty()) {
                path += "."
            }
            path += it.id
        }

        return path
    }

    private fun keepLeafServices() {
        if (services.isEmpty()) return

        val keepLeaf = services.filter {
            !it.hasChild
        }

        // Assigns a new list rather than filtering in place, so a list obtained earlier from
        // getServices no longer matches the current one.
        services = ArrayList<JService>().apply {
            addAll(keepLeaf)
        }
    }

    private fun collectContainers() {
        if (containersByKey.size > 0) {
            // Appends in HashMap order, which need not match the order of services, and relies on
            // groupServices having cleared containers first.
            containers.addAll(containersByKey.values)
        }
    }

    fun reset() {
        this.query = ""
        services.clear()
        containersByKey.clear()
        containers.clear()
    }

    fun getServices(): ArrayList<JService> {
        return services
    }

    fun getContainers(): ArrayList<ServiceContainer> {
        return containers
    }

    fun getServiceRepository(): ServiceRepository {
        return serviceRepo
    }

    fun searchServices(type: Int, parentId: String?) {
        // Results are left to the repository and are not stored in this view model.
        if (query.isEmpty()) return

        serviceRepo.searchServices(type, parentId, query)
    }

    fun groupServices() {
        keepLeafServices()

        containersByKey.clear()
        containers.clear()

        // Services with a null or empty parentsTree are left out of every container.
        services.forEachIndexed { idx, jService ->
            if (jService.parentsTree?.size ?: 0 > 0) {
                // Build parent's key:
                val treeKey = buildIdPath(jService.parentsTree!!)
                if (treeKey.isNullOrEmpty()) {
                    return@forEachIndexed
                }

                // Create container, if not already created:
                if (!containersByKey.containsKey(treeKey)) {
                    // The first service seen for a key also sets the container's parentList; later
                    // services with that key only add themselves. For example, two services under
                    // parents 3 then 7 share one container whose parentList is [3, 7].
                    containersByKey[treeKey] = ServiceContainer()
                    containersByKey[treeKey]?.serviceList?.add(jService)
                    containersByKey[treeKey]?.parentList?.addAll(jService.parentsTree!!)
                } else {
                    containersByKey[treeKey]?.serviceList?.add(jService)
                }
            }
        }

        // Add containers to global list:
        collectContainers()
    }

    fun setQuery(query: String) {
        this.query = query
    }
}
