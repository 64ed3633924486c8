/*
 * RecyclerView that fades only its top edge: the vertical fading edge is turned on at
 * construction, and the bottom edge strength is fixed at zero.
 */
package ir.welveto.app.app.components

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class TopFadeRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    init {
        enableVerticalFadingEdge()
    }

    fun enableVerticalFadingEdge() {
        isVerticalFadingEdgeEnabled = true
    }

    override fun getBottomFadingEdgeStrength(): Float {
        return 0.0f
    }
}
