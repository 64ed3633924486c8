/*
 * Holds the chosen city, neighbourhood and coordinate for the location screens and publishes city
 * and region changes through LiveData. The setters cascade: a new city clears the neighbourhood,
 * and a new neighbourhood resets latLng from that region.
 */
package ir.welveto.app.app.scenarios.location

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.LocationData

class LocationViewModel(application: Application) : BaseLocationViewModel(application) {
    private var selectedCity: JRegion? = null
    private var selectedNeighbourhood: JRegion? = null
    var latLng: LatLng? = null
    var isLocationReady: Boolean = false
    var isLocationRequested: Boolean = false

    val city: JRegion?
        get() = selectedCity
    val neighbourhood: JRegion?
        get() = selectedNeighbourhood

    /**
     * A coordinate is always required, together with either a chosen city or isLocationReady.
     */
    fun isSelectionComplete(): Boolean = (selectedCity != null && latLng != null) || (latLng != null && isLocationReady)

    fun buildLocationData(): LocationData? {
        // The second branch of isSelectionComplete needs no city, so a city is checked again here.
        // As a side effect, this step links the neighbourhood's parent to the city.
        if (isSelectionComplete() && selectedCity != null) {
            selectedNeighbourhood?.parent = selectedCity
            return LocationData(selectedCity!!, selectedNeighbourhood, latLng!!)
        }
        return null
    }

    private val _cityLiveData = MutableLiveData<JRegion>()
    private val _regionLiveData = MutableLiveData<JRegion>()

    /**
     * On a real change, the region stream is published as null before the city, so observers see
     * the neighbourhood cleared first. The city is republished even when unchanged.
     */
    fun setCity(region: JRegion?) {
        if (this.selectedCity != region) {
            this.selectedCity = region
            setNeighbourhood(null)
            _regionLiveData.setValue(null)
        }
        _cityLiveData.setValue(region)
    }

    fun setNeighbourhood(region: JRegion?) {
        if (this.selectedNeighbourhood != region) {
            this.selectedNeighbourhood = region
            // A null region sets latLng to null too.
            this.latLng = this.selectedNeighbourhood?.latLng()
        }
        _regionLiveData.setValue(region)
    }

    val cityLiveData: LiveData<JRegion>
        get() = _cityLiveData
    val regionLiveData: LiveData<JRegion>
        get() = _regionLiveData
}
