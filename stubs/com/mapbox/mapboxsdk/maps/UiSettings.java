// Stand-in for com.mapbox.mapboxsdk.maps.UiSettings (Mapbox Maps SDK 9.2.1, not served here).
// Keeps the settings; nothing is drawn, and of the gestures only taps and drags are handled (by MapView).
package com.mapbox.mapboxsdk.maps;

import android.view.Gravity;

public final class UiSettings {
    private int compassGravity = Gravity.TOP | Gravity.END;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setCompassGravity(int gravity) {
        this.compassGravity = gravity;
    }

    public void setRotateGesturesEnabled(boolean rotateGesturesEnabled) {
        this.rotateGesturesEnabled = rotateGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean tiltGesturesEnabled) {
        this.tiltGesturesEnabled = tiltGesturesEnabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
