// Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap (Mapbox Maps SDK 9.2.1, not served here; the real
// one drives a native renderer). Keeps the camera, zoom limits, style and listeners: camera moves take
// effect at once (no animation) and camera-idle listeners hear of them on the main thread;
// queryRenderedFeatures hit-tests the point features of the GeoJSON sources behind the style's layers.
// Nothing is drawn.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {
    private static final double MIN_ZOOM = 0;
    private static final double MAX_ZOOM = 25.5;
    private static final double MAX_LATITUDE = 85.05112877980659;
    private static final float HIT_RADIUS_DP = 20f;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnScaleListener> scaleListeners = new CopyOnWriteArrayList<>();
    private OnMarkerClickListener onMarkerClickListener;
    private CameraPosition cameraPosition = CameraPosition.DEFAULT;
    private double minZoom = MIN_ZOOM;
    private double maxZoom = MAX_ZOOM;
    private Style style;
    private boolean idlePending;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    /** The style "loads" on the next main-thread turn, as the real one arrives asynchronously. */
    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        if (style != null) {
            style.clear();
        }
        final Style newStyle = builder.build();
        style = newStyle;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (style != newStyle || mapView.isDestroyed()) {
                    return;
                }
                newStyle.onDidFinishLoadingStyle();
                if (callback != null) {
                    callback.onStyleLoaded(newStyle);
                }
            }
        });
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoom));
        if (cameraPosition.zoom < this.minZoom) {
            applyCamera(new CameraPosition.Builder().zoom(this.minZoom).build());
        }
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoom));
        if (cameraPosition.zoom > this.maxZoom) {
            applyCamera(new CameraPosition.Builder().zoom(this.maxZoom).build());
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        applyCamera(update.getCameraPosition(this));
    }

    /**
     * durationMs and easingInterpolator are ignored here; the SDK eases over the given time and
     * calls move listeners on each frame of the ease, not once.
     */
    public final void easeCamera(CameraUpdate update, int durationMs, boolean easingInterpolator) {
        applyCamera(update.getCameraPosition(this));
    }

    public final void animateCamera(CameraUpdate update) {
        applyCamera(update.getCameraPosition(this));
    }

    /** Fields left unset in the update (null target, negative zoom, bearing or tilt) keep their value. */
    void applyCamera(CameraPosition update) {
        if (update == null) {
            return;
        }
        LatLng target = cameraPosition.target;
        if (update.target != null) {
            double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, update.target.getLatitude()));
            double lng = update.target.getLongitude();
            lng = ((lng + 180) % 360 + 360) % 360 - 180;
            target = new LatLng(lat, lng);
        }
        double zoom = update.zoom >= 0 ? update.zoom : cameraPosition.zoom;
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        CameraPosition.Builder builder = new CameraPosition.Builder().target(target).zoom(zoom);
        CameraPosition next = builder.build();
        boolean changed = !next.equals(cameraPosition);
        cameraPosition = next;
        if (changed) {
            for (OnCameraMoveListener listener : cameraMoveListeners) {
                listener.onCameraMove();
            }
        }
        postCameraIdle();
    }

    private void postCameraIdle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                idlePending = false;
                if (mapView.isDestroyed()) {
                    return;
                }
                for (OnCameraIdleListener listener : cameraIdleListeners) {
                    listener.onCameraIdle();
                }
            }
        });
    }

    /**
     * Stored but never called, as no markers exist here; the SDK calls it when a marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    /**
     * Kept but never called, since pinch gestures are not handled here; the SDK calls these
     * listeners during pinch zooms.
     */
    public void addOnScaleListener(OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    /** Called by MapView for a single tap; listeners are asked in order until one consumes it. */
    boolean notifyOnMapClick(LatLng point) {
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(point)) {
                return true;
            }
        }
        return false;
    }

    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        Style current = getStyle();
        if (current == null) {
            return result;
        }
        List<String> wanted = layerIds == null ? new ArrayList<String>() : Arrays.asList(layerIds);
        // A point counts as hit when its anchor lies within 20 dp of the tap, whatever its icon's
        // size; the SDK tests the drawn geometry, so hits near icon edges can differ.
        float radius = HIT_RADIUS_DP * mapView.getResources().getDisplayMetrics().density;
        List<Layer> layers = current.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (!wanted.isEmpty() && !wanted.contains(layer.getId())) {
                continue;
            }
            String sourceId = layer.getSourceId();
            Expression filter = layer.getFilter();
            Source source = current.getSource(sourceId);
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(filter)) {
                if (!(feature.geometry() instanceof Point) || result.contains(feature)) {
                    continue;
                }
                Point point = (Point) feature.geometry();
                PointF screen = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                if (Math.hypot(screen.x - coordinates.x, screen.y - coordinates.y) <= radius) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnScaleListener {
        void onScaleBegin(StandardScaleGestureDetector detector);

        void onScale(StandardScaleGestureDetector detector);

        void onScaleEnd(StandardScaleGestureDetector detector);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
