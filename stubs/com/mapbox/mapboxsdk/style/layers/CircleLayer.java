// Stand-in for com.mapbox.mapboxsdk.style.layers.CircleLayer (Mapbox Maps SDK 9.2.1, not served here).
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {
    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
