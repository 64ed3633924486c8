package app.showcase.model

import android.graphics.Typeface

/**
 * @param overlayColor is the background-color of the overlay
 * @param dataContainerColor is the background-color of the actual data-container
 * @param textColor is the color for all text displayed within the showcase-view
 */
data class ShowcaseData(
    val overlayColor: Int,
    val dataContainerColor: Int,
    val textColor: Int,
    val overlayAlpha: Float = 0.85f,
    val dataContainerAlpha: Float = 0.9f,
    val buttonTextNext: String,
    val buttonTextDone: String,
    val normalTypeface: Typeface,
    val strongTypeface: Typeface
)
