// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.SymbolManager (mapbox-android-plugin-annotation-v9
// 0.9.0). As the plugin does, it adds a GeoJSON source and a symbol layer to the style and keeps the
// created symbols there as point features.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SymbolManager {
    private static final String ID_GEOJSON_SOURCE = "mapbox-android-symbol-source";
    private static final String ID_GEOJSON_LAYER = "mapbox-android-symbol-layer";
    private static int managerCount;

    private final Map<Long, Symbol> symbols = new LinkedHashMap<>();
    private final GeoJsonSource source;
    private final SymbolLayer layer;
    private long nextId;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        if (!style.isFullyLoaded()) {
            throw new RuntimeException("The style has to be non-null and fully loaded.");
        }
        int index = managerCount++;
        source = new GeoJsonSource(ID_GEOJSON_SOURCE + "-" + index,
                FeatureCollection.fromFeatures(new ArrayList<Feature>()), new GeoJsonOptions());
        layer = new SymbolLayer(ID_GEOJSON_LAYER + "-" + index, source.getId());
        // The layer's icon size stays fixed at 1 and ignores each symbol's icon-size property; the
        // plugin switches the layer to read that property once a symbol sets it.
        layer.setProperties(PropertyFactory.iconImage(Expression.get("icon-image")),
                PropertyFactory.iconSize(1f));
        style.addSource(source);
        style.addLayer(layer);
    }

    /**
     * Only create is offered; the plugin also has delete, update and click listeners.
     */
    public Symbol create(SymbolOptions options) {
        Symbol symbol = options.build(nextId++);
        symbols.put(symbol.getId(), symbol);
        updateSource();
        return symbol;
    }

    private void updateSource() {
        List<Feature> features = new ArrayList<>();
        for (Symbol symbol : symbols.values()) {
            features.add(symbol.toFeature());
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
    }

    public void onDestroy() {
        symbols.clear();
        updateSource();
    }

    public void setIconAllowOverlap(Boolean value) {
        layer.setProperties(PropertyFactory.iconAllowOverlap(value));
    }

    public void setIconIgnorePlacement(Boolean value) {
        layer.setProperties(PropertyFactory.iconIgnorePlacement(value));
    }
}
