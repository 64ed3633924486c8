// Stand-in for com.mapbox.mapboxsdk.location.LocationComponent (Mapbox Maps SDK 9.2.1, not served here).
// Nothing is drawn; the last known location comes, as with the SDK's default engine on a device without
// Play services, from the platform LocationManager (null when no provider holds a fix or the permission
// is missing).
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.mapboxsdk.location.modes.RenderMode;

public final class LocationComponent {
    private Context context;
    private boolean activated;
    private boolean enabled;
    private int renderMode = RenderMode.NORMAL;
    private int maxAnimationFps = Integer.MAX_VALUE;

    public LocationComponent() {
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.context = options.context().getApplicationContext() != null
                ? options.context().getApplicationContext() : options.context();
        this.activated = true;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        if (!activated) {
            throw new IllegalStateException("The LocationComponent has to be activated with one of the "
                    + "LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
        }
        this.enabled = isEnabled;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void setMaxAnimationFps(int maxAnimationFps) {
        if (maxAnimationFps <= 0) {
            return;
        }
        this.maxAnimationFps = maxAnimationFps;
    }

    public Location getLastKnownLocation() {
        if (!activated || !enabled || context == null) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
