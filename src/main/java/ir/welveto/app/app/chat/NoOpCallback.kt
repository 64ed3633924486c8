/*
 * Implements both the keyboard-visibility and camera-move listener interfaces with empty bodies,
 * for use wherever either listener is required.
 */
package ir.welveto.app.app.chat

import com.mapbox.mapboxsdk.maps.MapboxMap
import ir.welveto.app.helpers.KeyboardVisibilityDetector

/**
 * Keyboard visibility callback that performs no work.
 */
internal object NoOpCallback : KeyboardVisibilityDetector.KeyboardVisibilityListener, MapboxMap.OnCameraMoveListener {
    override fun onVisibilityChanged(isVisible: Boolean) {
    }

    override fun onCameraMove() {
    }
}
