/*
 * Opens location selection prefilled with the stored city, region and coordinates; when selection
 * returns both a city and a region, it stores them, relabels the text view with cityRegionLabel
 * and tracks a location change event.
 */
package ir.welveto.app.app.base

import android.view.View
import android.widget.TextView

import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.scenarios.location.LocationSelectActivity
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.util.cityRegionLabel

class LocationClickListener(
    private val textView: TextView,
    private val fragment: BaseFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        val store = MySharedPref(view.context)
        val locationData = store.userLocationData
        val activity = fragment.activity!!
        LocationSelectActivity.start(
            activity,
            twoStepSelection = false,
            city = locationData?.city,
            region = locationData?.region,
            latLng = locationData?.latLng
        ) { data ->
            if (data?.city == null || data.region == null) return@start
            store.putUserLocation(data.city, data.region, data.latLng)
            textView.text = cityRegionLabel(data)
            EventTracker(fragment.appContext).trackEvent(EventTracker.EventType.LOCATION_CHANGE, HashMap())
        }
    }
}
