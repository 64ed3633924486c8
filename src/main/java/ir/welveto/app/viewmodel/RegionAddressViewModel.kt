/*
 * Turns a map coordinate into an observable region-address state. loadRegionAddress posts Loading,
 * then asks a new ApiContext for the address at that LatLng. It ends by posting either Success
 * with the response or Error carrying the failure's code and message.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResRegionAddress
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.region.regionAddress

class RegionAddressViewModel(private var application: Application) {

    val regionAddressLiveData: MutableLiveData<ApiResult<JResRegionAddress>> by lazy {
        MutableLiveData()
    }

    fun loadRegionAddress(latLng: LatLng) {
        // Assigning value must happen on the main thread, and observers see Loading before any
        // result arrives.
        regionAddressLiveData.value = ApiResult.Loading()
        ApiContext(application).regionAddress(
            latLng,
            { response ->
                regionAddressLiveData.value = ApiResult.Success(response)
            },
            { response ->
                regionAddressLiveData.value = ApiResult.Error(code = response.code, message = response.message)
            }
        )
    }


}
