/*
 * Loads regions through ApiContext and publishes each result on LiveData. There are three results:
 * the list requested without a city, the regions of one city, and the region found at a
 * coordinate. Each request ends by setting its LiveData, with null on failure. City region lists
 * are cached per city id until fetchRegions runs again.
 */
package ir.welveto.app.app.scenarios.location

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.LocationData
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.region.regionList
import ir.welveto.app.request.region.regionOfLocation

class RegionRepositoryImpl(app: Application) : RegionRepository {

    private val application = app
    private val regionsLiveData = MutableLiveData<ArrayList<JRegion>>()
    private val cityRegionsLiveData = MutableLiveData<ArrayList<JRegion>>()
    val locationLiveData = MutableLiveData<LocationData>()
    private val allRegions = arrayListOf<JRegion>()
    private val regionsByCity = HashMap<String, ArrayList<JRegion>>()
    
    fun getRegions(): LiveData<ArrayList<JRegion>> = regionsLiveData

    /**
     * Resets the value to null before returning it, so an observer does not receive the previous
     * lookup's location.
     */
    fun getLocationData(): LiveData<LocationData> {
        locationLiveData.value = null
        return locationLiveData
    }

    fun getCityRegions(): LiveData<ArrayList<JRegion>> = cityRegionsLiveData

    fun fetchRegions() {
        // Clearing regionsByCity here means a full reload also drops every cached city list.
        allRegions.clear()
        regionsByCity.clear()
        ApiContext(application).regionList(1, null, {
            allRegions.addAll(it.result!!.data)
            regionsLiveData.value = allRegions
        }, {
            regionsLiveData.value = null
        })
    }

    override fun fetchRegionByLatLng(lat: Double, lng: Double, cityId: String?) {
        ApiContext(application).regionOfLocation(lat, lng, cityId, {
            // If the found region has no parent, an empty JRegion is used as the city. The region
            // itself may be null.
            val city = it.result?.region?.parent ?: JRegion()
            val region = it.result?.region
            locationLiveData.value = LocationData(city, region, LatLng(lat, lng))
        }, {
            locationLiveData.value = null
        })
    }

    fun fetchRegionsByCity(cityId: String) {
        // A cache hit emits at once with no request. A miss stores the response under cityId, and
        // a failed request is not cached.
        if (regionsByCity.containsKey(cityId)) {
            cityRegionsLiveData.value = regionsByCity[cityId]
        } else {
            ApiContext(application).regionList(2, cityId, {
                regionsByCity[cityId] = it.result!!.data
                cityRegionsLiveData.value = it.result!!.data
            }, {
                cityRegionsLiveData.value = null
            })
        }
    }
}
