/*
 * Passes fused location callbacks through to a wrapped LocationCallback that it holds only weakly,
 * so registering this forwarder does not keep the wrapped callback alive. Once the wrapped
 * callback is collected, each event is silently dropped.
 */
package ir.welveto.app.helpers.location

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.lang.ref.WeakReference

class LocationCallbackForwarder(locationCallback: LocationCallback) : LocationCallback() {

    private val callbackRef = WeakReference(locationCallback)

    override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
        val locationCallback = callbackRef.get()
        locationCallback?.onLocationAvailability(locationAvailability)
    }

    override fun onLocationResult(locationResult: LocationResult?) {
        val locationCallback = callbackRef.get()
        locationCallback?.onLocationResult(locationResult)
    }
}
