/*
 * Holds the state of a broadcast request being composed (service, location, samples, attachment
 * and filters) and hands it to chatRepo when submitRequest is called. Filter selections live in
 * filterResponse, and each change is turned into tag items posted to tags through FilterHelper.
 */
package ir.welveto.app.app.broadcast.completion

import android.app.Application
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.scenarios.filter.FilterHelper
import ir.welveto.app.models.JService
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.util.toFile
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.DialogRepository
import ir.welveto.app.viewmodel.DialogViewModel

open class BroadcastRequestViewModel(
        app: Application,
        private val pref: MySharedPref,
        val chatRepo: DialogViewModel,
        val globalRepo: DialogRepository,
        val userRepo: AppRepository
) : BaseViewModel(app) {


    var service: JService? = null

    var location: LocationData? = null

    // Each sample is stored wrapped in parentheses
    var samples: ArrayList<String>? = null
        set(value) {
            // The setter changes the given list in place, so the caller's list is wrapped too,
            // e.g. ["a","b"] becomes ["(a)","(b)"]; assigning the same list again wraps it twice.
            value?.forEachIndexed { index: Int, s: String ->
                value[index] = "($s)"
            }
            field = value
        }

    var imagePath: String? = null

    var attachmentUri: Uri? = null

    var filterResponse:JResFilter?=null

    var readOnly = false
    var filtering = false
    val tags = MutableLiveData<List<MyTagView.TagItem>>()
    val requestResult = chatRepo.requestResultLiveData

    /**
     * Clears every selection of the filter with the same id, then rebuilds the tags even if no
     * filter matched.
     */
    fun removeFilter(removedFilter: MyTagView.TagItem) {
        filterResponse?.filters?.find { it.id==removedFilter.id }?.apply {
            selectExactRange = null
            selectRange = null
            selectCombo = null
            selectLocation = null
            selectSwitch = false
            selectMultiChoice = mutableSetOf()
        }
        FilterHelper.buildFilterTags(getAppContext(),filterResponse,tags)

    }

    fun loadRequestPrepare(){
        chatRepo.loadRequestPrepare()
    }
    fun refreshUserLocation(){
        // A saved location without a region counts as no location, which makes submitRequest do
        // nothing.
        location = pref.userLocationData?.run {
            if(region==null) null else this
        }
    }

    fun submitRequest(message: String) {

        // Returns silently when either one is missing, and no error is reported.
        if (location == null || service == null) return

        chatRepo.createRequest(serviceId = service?.id ?: "", location = location!!, description = message, file = imagePath?.toFile(), filters = FilterHelper.toRequestFilters(filterResponse)?.toMutableList())

    }


}
