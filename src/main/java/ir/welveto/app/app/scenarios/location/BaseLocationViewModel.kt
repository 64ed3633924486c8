/*
 * Serves region lookups to the UI by passing each request to a RegionRepositoryImpl built from the
 * application and reading results back through LiveData getters. Callers start a fetch here, then
 * observe the matching stream for the answer.
 */
package ir.welveto.app.app.scenarios.location

import android.app.Application
import androidx.lifecycle.LiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.LocationData
import java.util.ArrayList

open class BaseLocationViewModel(application: Application) : BaseViewModel(application), RegionRepository {
    private val repository = RegionRepositoryImpl(application)

    /**
     * Splits the map coordinate into latitude and longitude. The region arrives later through
     * locationData, not as a return value.
     */
    fun requestLocation(latLng: LatLng) {
        fetchRegionByLatLng(latLng.latitude, latLng.longitude)
    }

    override fun fetchRegionByLatLng(lat: Double, lng: Double, extra: String?) {
        repository.fetchRegionByLatLng(lat, lng, extra)
    }

    open fun reset() {
        repository.fetchRegions()
    }

    open fun selectCity(cityId: String) {
        repository.fetchRegionsByCity(cityId)
    }

    /**
     * Each getter asks the repository on every access and caches nothing.
     */
    open val cityRegions: LiveData<ArrayList<JRegion>> get() = repository.getRegions()
    open val locationData: LiveData<LocationData> get() = repository.getLocationData()
    open val neighbourhoods: LiveData<ArrayList<JRegion>> get() = repository.getCityRegions()
}
