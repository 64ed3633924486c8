/*
 * Forwards every received broadcast unchanged to a new AdTraceReferrerReceiver, adding no handling
 * of its own.
 */
package ir.welveto.app.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.adtrace.sdk.AdTraceReferrerReceiver

class CustomInstallTracker : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AdTraceReferrerReceiver().onReceive(context, intent)
    }
}
