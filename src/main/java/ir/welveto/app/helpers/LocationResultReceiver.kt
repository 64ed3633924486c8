/*
 * Receives a LocationData sent back through a ResultReceiver and passes it to a callback. This
 * happens only for RESULT_OK; other result codes are dropped without a call.
 */
package ir.welveto.app.helpers

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import ir.welveto.app.models.LocationData

/**
 * Handler() binds to the looper of the thread that creates the receiver, so the callback runs on
 * that thread. That thread must have a Looper.
 */
class LocationResultReceiver(private val callback: (LocationData?) -> Unit) :
    ResultReceiver(Handler()) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        super.onReceiveResult(resultCode, resultData)
        if (resultCode == Activity.RESULT_OK) {
            // Missing data or a missing key yields null, which the callback still receives.
            val locationData = resultData?.getParcelable<LocationData>("bundle_key_location_data")
            callback(locationData)
        }
    }
}
