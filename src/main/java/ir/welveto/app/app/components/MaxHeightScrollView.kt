/*
 * ScrollView whose measured height is capped at maxHeight. The default of -1, equal to
 * WITHOUT_MAX_HEIGHT_VALUE, leaves the incoming height unchanged.
 */
package ir.welveto.app.app.components

import android.content.Context
import android.widget.ScrollView

class MaxHeightScrollView(context: Context) : ScrollView(context) {
    var WITHOUT_MAX_HEIGHT_VALUE = -1
    var maxHeight = -1
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        try {
            // clamp the measured height to maxHeight when a limit is set
            val currentHeight = MeasureSpec.getSize(heightSpec)
            val finalHeight: Int = if (maxHeight != WITHOUT_MAX_HEIGHT_VALUE && currentHeight > maxHeight) {
                maxHeight
            } else {
                currentHeight
            }
            // The spec is rebuilt as AT_MOST even when no cap applies, so a 500px EXACTLY spec
            // with maxHeight 300 becomes AT_MOST 300.
            heightSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.AT_MOST)
            layoutParams.height = finalHeight
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs in finally so the parent always measures, even when the try block throws, for
            // example when layoutParams is still null.
            super.onMeasure(widthMeasureSpec, heightSpec)
        }
    }
}
