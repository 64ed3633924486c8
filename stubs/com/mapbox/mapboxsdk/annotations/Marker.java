// Stand-in for com.mapbox.mapboxsdk.annotations.Marker (Mapbox Maps SDK 9.2.1, not served here); only the
// type of MapboxMap.OnMarkerClickListener's argument. The stand-in map adds no markers, so none is ever clicked.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private LatLng position;

    public LatLng getPosition() {
        return position;
    }
}
