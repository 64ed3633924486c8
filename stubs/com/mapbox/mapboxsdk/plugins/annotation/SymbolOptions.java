// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions (mapbox-android-plugin-annotation-v9
// 0.9.0, built on the Maps SDK stand-in here).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Keeps only position, icon image and size; the plugin's options have many more.
 */
public class SymbolOptions {
    private LatLng latLng;
    private String iconImage;
    private Float iconSize;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withIconSize(Float iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    Symbol build(long id) {
        if (latLng == null) {
            throw new RuntimeException("geometry field is required");
        }
        return new Symbol(id, latLng, iconImage, iconSize);
    }
}
