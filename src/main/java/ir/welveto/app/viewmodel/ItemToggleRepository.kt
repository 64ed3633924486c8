/*
 * Sends a toggle request through ApiContext's like call and reports the outcome on toggleLiveData.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.net.requests.like
import ir.welveto.app.request.ApiContext

class ItemToggleRepository(private val application: Application) {

    // LiveData for toggle states
    val toggleLiveData: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    // Function to toggle the state of an item
    fun toggleItem(
        isToggledOn: Boolean,
        itemType: Int,
        itemId: String
    ) {
        ApiContext(application).let {
            // Success posts the requested isToggledOn value and ignores result, while failure
            // posts null. Observers must therefore handle true, false and null.
            it.like(
                isToggledOn, itemType, itemId,
                success = { result ->
                    toggleLiveData.value = isToggledOn
                },
                failure = { errorException ->
                    toggleLiveData.value = null
                }
            )
        }
    }
}
