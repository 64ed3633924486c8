/*
 * Outcomes reported by LocationTracker. Only onLocationDisabled has a default, and that default
 * does nothing.
 */
package ir.welveto.app.helpers.location

import android.location.Location

interface LocationListener {
    fun onLocationResult(location: Location)

    fun onLocationUnavailable()

    fun onLocationDisabled() = Unit

    fun onPermissionDenied()

    fun onLocationEnabled()
}
