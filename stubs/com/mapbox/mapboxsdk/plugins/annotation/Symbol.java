// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.Symbol (mapbox-android-plugin-annotation-v9 0.9.0).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Values are final here; the plugin's Symbol has setters, applied through SymbolManager.update,
 * which this stub lacks.
 */
public class Symbol {
    private final long id;
    private final LatLng latLng;
    private final String iconImage;
    private final Float iconSize;

    Symbol(long id, LatLng latLng, String iconImage, Float iconSize) {
        this.id = id;
        this.latLng = latLng;
        this.iconImage = iconImage;
        this.iconSize = iconSize;
    }

    public long getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getIconImage() {
        return iconImage;
    }

    public Float getIconSize() {
        return iconSize;
    }

    Feature toFeature() {
        JsonObject properties = new JsonObject();
        properties.addProperty("id", id);
        if (iconImage != null) properties.addProperty("icon-image", iconImage);
        if (iconSize != null) properties.addProperty("icon-size", iconSize);
        return Feature.fromGeometry(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()), properties);
    }
}
