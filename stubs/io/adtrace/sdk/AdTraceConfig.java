// Stand-in for io.adtrace.sdk.AdTraceConfig (AdTrace Android SDK, not served by any registry here).
package io.adtrace.sdk;

import android.content.Context;

public class AdTraceConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;
    String defaultTracker;
    String appSecret;

    /**
     * allowSuppressLogLevel is ignored here, while the SDK uses it to pick a suppressed log level
     * in production.
     */
    public AdTraceConfig(Context context, String appToken, String environment, boolean allowSuppressLogLevel) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setDefaultTracker(String defaultTracker) {
        this.defaultTracker = defaultTracker;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.appSecret = secretId + "-" + info1 + info2 + info3 + info4;
    }
}
