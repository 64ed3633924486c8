// Stand-in for com.mapbox.mapboxsdk.style.layers.PropertyFactory (Mapbox Maps SDK 9.2.1, not served here).
// Same property names as the style specification; colours become "rgba(r, g, b, a)" strings as in the SDK.
package com.mapbox.mapboxsdk.style.layers;

import android.graphics.Color;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.Locale;

/**
 * Each factory here returns a plain PropertyValue, whereas the SDK returns paint or layout
 * subclasses (for example circle-color is paint and icon-size is layout), so nothing in this stub
 * tells the two kinds apart.
 */
public class PropertyFactory {

    private static String colorToRgbaString(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public static PropertyValue<Boolean> fillAntialias(Boolean value) {
        return new PropertyValue<>("fill-antialias", value);
    }

    public static PropertyValue<String> circleColor(int value) {
        return new PropertyValue<>("circle-color", colorToRgbaString(value));
    }

    public static PropertyValue<Float> circleRadius(Float value) {
        return new PropertyValue<>("circle-radius", value);
    }

    public static PropertyValue<Expression> iconImage(Expression value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Float> iconSize(Float value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<Expression> textField(Expression value) {
        return new PropertyValue<>("text-field", value);
    }

    public static PropertyValue<Float> textSize(Float value) {
        return new PropertyValue<>("text-size", value);
    }

    public static PropertyValue<String[]> textFont(String[] value) {
        return new PropertyValue<>("text-font", value);
    }

    public static PropertyValue<String> textColor(int value) {
        return new PropertyValue<>("text-color", colorToRgbaString(value));
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new PropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) {
        return new PropertyValue<>("text-allow-overlap", value);
    }

    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) {
        return new PropertyValue<>("text-ignore-placement", value);
    }
}
