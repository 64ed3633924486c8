/*
 * Grid layout manager whose right-to-left decision can be pinned to one direction or left to the
 * RecyclerView's own layout direction.
 */
package ir.welveto.app.app.components

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager

class MyGridLayoutManager : GridLayoutManager {

    enum class LayoutDirectionMode {
        ALWAYS_LTR, ALWAYS_RTL, DEFAULT
    }

    private var layoutDirection = LayoutDirectionMode.DEFAULT

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
    constructor(context: Context?, spanCount: Int) : super(context, spanCount)

    fun setLayoutDirection(mode: LayoutDirectionMode) {
        layoutDirection = mode
    }

    /**
     * Queried each time layout needs the direction, so a mode set through setLayoutDirection takes
     * effect at the next layout pass; DEFAULT defers to the superclass.
     */
    override fun isLayoutRTL(): Boolean {
        return when (layoutDirection) {
            LayoutDirectionMode.DEFAULT -> super.isLayoutRTL()
            LayoutDirectionMode.ALWAYS_RTL -> true
            LayoutDirectionMode.ALWAYS_LTR -> false
        }
    }
}
