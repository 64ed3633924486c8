// Stand-in for com.mapbox.mapboxsdk.maps.MapView (Mapbox Maps SDK 9.2.1, not served here; the real one
// renders natively on a GL surface). A plain FrameLayout usable from layouts: it owns one MapboxMap,
// hands it to getMapAsync callbacks on the main thread, keeps the camera across
// onSaveInstanceState/onCreate, turns a tap into a map click and a drag into a camera pan. Draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA_POSITION = "mapbox_cameraPosition";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private MapboxMap mapboxMap;
    private boolean destroyed;
    private GestureDetector gestureDetector;

    public MapView(Context context) {
        super(context);
        initialize(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        mapboxMap = new MapboxMap(this);
        if (isInEditMode()) {
            return;
        }
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                LatLng point = mapboxMap.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY()));
                return mapboxMap.notifyOnMapClick(point);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mapboxMap.getUiSettings().isScrollGesturesEnabled()) {
                    return false;
                }
                PointF center = new PointF(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
                LatLng target = mapboxMap.getProjection().fromScreenLocation(center);
                mapboxMap.applyCamera(new CameraPosition.Builder().target(target).build());
                return true;
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            CameraPosition saved = savedInstanceState.getParcelable(STATE_CAMERA_POSITION);
            if (saved != null) {
                mapboxMap.applyCamera(saved);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mapboxMap != null) {
            outState.putParcelable(STATE_CAMERA_POSITION, mapboxMap.getCameraPosition());
        }
    }

    /**
     * These lifecycle calls, from onStart through onLowMemory, are empty here; in the SDK they
     * start, pause and stop the renderer and free memory.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** The map is handed over on a later main-thread turn, as the real map is ready only after layout. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (destroyed) {
            return;
        }
        // The SDK calls back at once when its map already exists, but here every callback waits
        // for a posted main-thread turn.
        pendingCallbacks.add(callback);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback c : callbacks) {
                    c.onMapReady(mapboxMap);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector == null || destroyed) {
            return super.onTouchEvent(event);
        }
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
