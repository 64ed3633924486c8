/*
 * Maps t to 1 - (1 - t)^4: 0 gives 0, 0.5 gives 0.9375 and 1 gives 1, so motion eases out.
 */
package ir.welveto.app.app.components.widgets

import android.view.animation.Interpolator
import kotlin.math.abs
import kotlin.math.pow

internal object QuarticDecelerateInterpolator : Interpolator{
    override fun getInterpolation(input: Float): Float {
        return (1 - abs(input - 1).toDouble().pow(4.0)).toFloat()
    }
}
