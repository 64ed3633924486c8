// Stand-in for com.mapbox.mapboxsdk.style.sources.GeoJsonSource (Mapbox Maps SDK 9.2.1, not served here).
// Holds the features in memory (real com.mapbox.geojson types). It does not cluster, so it never
// hands out cluster features.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {
    /** Mapbox GL's default clusterMaxZoom (source maxzoom 18 - 1). */
    private static final int DEFAULT_CLUSTER_MAX_ZOOM = 17;

    private final GeoJsonOptions options;
    private FeatureCollection featureCollection;

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        this.options = options;
        setGeoJson(features);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> copy = new ArrayList<>();
        if (featureCollection != null && featureCollection.features() != null) {
            copy.addAll(featureCollection.features());
        }
        this.featureCollection = FeatureCollection.fromFeatures(copy);
    }

    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        List<Feature> features = featureCollection.features();
        if (features == null) {
            return result;
        }
        for (Feature feature : features) {
            if (filter == null || filter.matches(feature)) {
                result.add(feature);
            }
        }
        return result;
    }

    /** The zoom at which clustering stops (clusterMaxZoom + 1), the most any cluster can need. */
    public int getClusterExpansionZoom(Feature cluster) {
        Object maxZoom = options != null ? options.get("clusterMaxZoom") : null;
        int clusterMaxZoom = maxZoom instanceof Integer ? (Integer) maxZoom : DEFAULT_CLUSTER_MAX_ZOOM;
        return clusterMaxZoom + 1;
    }
}
