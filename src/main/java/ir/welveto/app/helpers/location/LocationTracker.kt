/*
 * Runs a permission and provider check, then streams fused location fixes to a LocationListener.
 * checkPermissions is the entry point: it asks for permission, reports denial or disabled
 * providers, and otherwise reports that location is enabled and registers for updates through a
 * weak forwarder. The context and the listener are both held weakly, so results stop reaching a
 * listener once it is collected. The companion separately asks Play services whether device
 * settings satisfy a high-accuracy request and, if they do not, shows the system resolution dialog
 * from a fragment.
 */
package ir.welveto.app.helpers.location

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentSender
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.getSystemService
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import ir.welveto.app.util.requestLocationPermission
import java.lang.ref.WeakReference

class LocationTracker(
    singleUpdate: Boolean,
    context: Context,
    callback: LocationListener,
    interval: Long = 5 * 1000
) {

    /**
     * Weak, so the tracker does not keep the context alive. checkPermissions does nothing once the
     * context is gone.
     */
    private val contextRef = WeakReference(context)
    private var callbackRef = WeakReference(callback)
    private var fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * High accuracy, repeating every interval milliseconds (5000 by default), or capped at one fix
     * when singleUpdate is true.
     */
    private var locationRequest: LocationRequest = LocationRequest.create().apply {
        setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)// set accuracy
        setInterval(interval) // set interval
        //set single update or not
        if (singleUpdate) setNumUpdates(1)
    }

    // held here: the forwarder holds it weakly
    private val updatesCallback = object : LocationCallback() {
        override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
            if (locationAvailability != null) {
                // Only the unavailable case is reported. Availability becoming true produces no
                // call.
                if (!locationAvailability.isLocationAvailable) {
                    val callback = callbackRef.get() ?: return
                    callback.onLocationUnavailable()
                }
            }
        }

        override fun onLocationResult(locationResult: LocationResult?) {
            if (locationResult == null) return
            callbackRef.get()?.onLocationResult(locationResult.lastLocation)
            // With singleUpdate, updates are removed after the first non-null result, even if the
            // listener is already gone.
            if (singleUpdate) removeLocationUpdates()
        }

    }
    /**
     * This forwarder, not updatesCallback, is what gets registered and removed, so both calls must
     * pass this same instance.
     */
    private var locationCallback: LocationCallback = LocationCallbackForwarder(updatesCallback)

    /**
     * Called only from the granted branch of checkPermissions. A null Looper makes callbacks
     * arrive on the calling thread's looper.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    /**
     * Unregisters the forwarder. With a repeating request, updates continue until this is called.
     */
    fun removeLocationUpdates() {
        fusedClient.removeLocationUpdates(locationCallback)
    }

    fun checkPermissions() {
        contextRef.get()?.also { ctx ->
            ctx.requestLocationPermission { granted, _, _ ->
                if (granted.isEmpty()) {
                    callbackRef.get()?.onPermissionDenied()
                } else {
                    contextRef.get()!!.also {
                        // Updates are requested only when the network or GPS provider is on.
                        // Otherwise the listener gets onLocationDisabled and nothing is
                        // registered.
                        if (!isLocationEnabled(it)) {
                            callbackRef.get()?.onLocationDisabled()
                        } else {
                            callbackRef.get()?.onLocationEnabled()
                            requestLocationUpdates()
                        }

                    }
                }
            }
        }

    }


    companion object {

        /**
         * Reconnects the client when the connection is suspended. The lambda reads the caller's
         * variable at call time, so it sees the client assigned after build.
         */
        private class ConnectionCallbacks(
            private val client: () -> GoogleApiClient?
        ) : GoogleApiClient.ConnectionCallbacks {
            override fun onConnected(connectionHint: Bundle?) = Unit
            override fun onConnectionSuspended(cause: Int) {
                client()?.connect()
            }
        }

        /**
         * Connection failures are ignored here.
         */
        private object ConnectionFailedListener : GoogleApiClient.OnConnectionFailedListener {
            override fun onConnectionFailed(connectionResult: ConnectionResult) = Unit
        }

        /**
         * Acts only on RESOLUTION_REQUIRED, launching the system resolution through the fragment
         * with request code 1100. Success and every other status do nothing, and a failed intent
         * send is swallowed.
         */
        private class SettingsResultCallback(private val fragment: Fragment) :
            ResultCallback<LocationSettingsResult> {

            override fun onResult(result: LocationSettingsResult) {
                val status = result.status
                if (status.statusCode ==
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED
                ) {
                    try {
                        status.resolution
                            .also {
                                fragment.startIntentSenderForResult(
                                    it.intentSender,
                                    1100,
                                    null,
                                    0,
                                    0,
                                    0,
                                    null
                                )
                            }
                    } catch (_: IntentSender.SendIntentException) {
                    }

                }
            }

        }


        /**
         * Builds and connects a one-off GoogleApiClient, then asks whether current settings meet a
         * high-accuracy request (30 s interval, 5 s fastest) with the dialog always shown. It
         * disconnects once the result is handled. The fragment must be attached to a context.
         */
        fun checkLocationSettings(fragment: Fragment) {
            var googleApiClient: GoogleApiClient? = null
            if (googleApiClient == null) {
                GoogleApiClient.Builder(fragment.context!!).apply {
                    addApi(LocationServices.API)
                    addConnectionCallbacks(ConnectionCallbacks { googleApiClient })
                    addOnConnectionFailedListener(ConnectionFailedListener)
                }.build().also { googleLocClient ->
                    googleApiClient = googleLocClient
                    googleLocClient.connect()
                    LocationRequest.create().apply {
                        setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        setInterval(30 * 1000)
                        setFastestInterval(5 * 1000)

                    }.also { locationRequest ->
                        LocationSettingsRequest.Builder().apply {
                            addLocationRequest(locationRequest)
                            setAlwaysShow(true)
                        }.also { locationSettingsRequestBuilder ->
                            LocationServices.SettingsApi.checkLocationSettings(
                                googleLocClient,
                                locationSettingsRequestBuilder.build()
                            ).setResultCallback(
                                ResultCallback<LocationSettingsResult> { result ->
                                    SettingsResultCallback(fragment).onResult(result)
                                    googleLocClient.disconnect()
                                }
                            )
                        }
                    }
                }
            }
        }

        /**
         * True if either the network or the GPS provider is enabled, and false when no
         * LocationManager is available.
         */
        fun isLocationEnabled(ctx: Context): Boolean {

            val locationManager =
                ctx.getSystemService<LocationManager>()

            locationManager ?: return false

            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        }


    }
}
