// Stand-in for io.adtrace.sdk.AdTrace (AdTrace attribution SDK, not served by any registry here).
// Keeps the config; tracks, attributes and sends nothing.
package io.adtrace.sdk;

import android.content.Context;

public class AdTrace {
    private static volatile AdTraceConfig config;

    private AdTrace() {
    }

    public static void onCreate(AdTraceConfig adTraceConfig) {
        config = adTraceConfig;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void trackEvent(AdTraceEvent event) {
    }

    public static void setPushToken(String token, Context context) {
    }
}
