// Stand-in for com.mapbox.mapboxsdk.Mapbox (Mapbox Maps SDK 9.2.1; no registry here serves it, and its
// renderer is native). Keeps the access token and the application context; loads no native code.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final Context context;
    private String accessToken;

    Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new Mapbox(appContext != null ? appContext : context, accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }
}
