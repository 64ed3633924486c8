// Stand-in for com.mapbox.mapboxsdk.style.layers.Layer (Mapbox Maps SDK 9.2.1, not served here).
// Keeps the layer id and its properties in memory.
package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    Layer(String id) {
        this.id = id;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }

    public String getId() {
        return id;
    }

    PropertyValue<?> getProperty(String name) {
        return properties.get(name);
    }
}
