// Stand-in for io.adtrace.sdk.AdTraceReferrerReceiver (AdTrace Android SDK, not served by any registry
// here). Receives the install referrer broadcast and sends nothing.
package io.adtrace.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdTraceReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
