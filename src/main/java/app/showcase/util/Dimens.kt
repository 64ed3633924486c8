/*
 * Provides two elevations in pixels, one dp apart for layering.
 */
package app.showcase.util

internal class Dimens {
    companion object {
        fun getSmallDimension(): Float = 19.toPx.toFloat()

        fun getLargeDimension(): Float = 20.toPx.toFloat()
    }
}
