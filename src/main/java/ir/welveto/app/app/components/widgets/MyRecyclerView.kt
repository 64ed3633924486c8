/*
 * A RecyclerView whose two-argument smoothScrollBy uses QuarticDecelerateInterpolator, so
 * programmatic smooth scrolls start fast and ease out.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import androidx.recyclerview.widget.RecyclerView

class MyRecyclerView(context: Context, set: AttributeSet?) : RecyclerView(context, set) {

    private val scrollInterpolator: Interpolator = QuarticDecelerateInterpolator

    override fun smoothScrollBy(dx: Int, dy: Int) {
        super.smoothScrollBy(dx, dy, scrollInterpolator)
    }
}
