// Stand-in for com.mapbox.mapboxsdk.maps.Projection (Mapbox Maps SDK 9.2.1, not served here).
// Web Mercator math on the current camera (512 px tiles at the screen density, no bearing or tilt)
// and the MapView's size.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private static final double MAX_MERCATOR_LATITUDE = 85.05112877980659;
    private final MapboxMap map;
    private final MapView mapView;

    Projection(MapboxMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
    }

    private double worldSize() {
        return 512.0 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, map.getCameraPosition().zoom);
    }

    private static double[] project(LatLng latLng, double worldSize) {
        double lat = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latLng.getLatitude()));
        double x = (latLng.getLongitude() + 180.0) / 360.0 * worldSize;
        double sin = Math.sin(Math.toRadians(lat));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        return new double[]{x, y};
    }

    public PointF toScreenLocation(LatLng location) {
        double worldSize = worldSize();
        double[] center = project(map.getCameraPosition().target, worldSize);
        double[] point = project(location, worldSize);
        return new PointF((float) (point[0] - center[0] + mapView.getWidth() / 2.0),
                (float) (point[1] - center[1] + mapView.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        double worldSize = worldSize();
        double[] center = project(map.getCameraPosition().target, worldSize);
        double x = center[0] + point.x - mapView.getWidth() / 2.0;
        double y = center[1] + point.y - mapView.getHeight() / 2.0;
        double lng = x / worldSize * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        float width = mapView.getWidth();
        float height = mapView.getHeight();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(width, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, height));
        LatLng nearRight = fromScreenLocation(new PointF(width, height));
        LatLngBounds bounds = LatLngBounds.from(farLeft.getLatitude(), farRight.getLongitude(),
                nearLeft.getLatitude(), farLeft.getLongitude());
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
    }
}
