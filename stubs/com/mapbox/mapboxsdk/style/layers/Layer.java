// Stand-in for com.mapbox.mapboxsdk.style.layers.Layer (Mapbox Maps SDK 9.2.1, not served here).
// Keeps the layer id, its source, filter and properties in memory.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties and the filter stay in memory only; the SDK's Layer passes them on to the native map.
 */
public abstract class Layer {
    private final String id;
    private final String sourceId;
    private Expression filter;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public Expression getFilter() {
        return filter;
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
