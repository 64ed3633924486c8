/*
 * Declares batch service updates, a clear, and a LiveData stream of the service array.
 */
package ir.welveto.app.dao

import androidx.lifecycle.LiveData
import ir.welveto.app.models.JService

interface ServiceDao {
    fun updateServices(vararg services: JService)
    fun clearServices()
    val servicesLiveData: LiveData<Array<JService>>
}
