/*
 * Calls onHide or onShow as the accumulated vertical scroll crosses one RecyclerView height.
 */
package ir.welveto.app.helpers.recycler

import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

open class ScrollThresholdListener : RecyclerView.OnScrollListener() {
    private var threshold: Int? = null
    /**
     * Running sum of dy, overwritten by updateOffset.
     */
    private var scrollOffset = 0

    final override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    final override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (threshold == null) {
            threshold = recyclerView.height
        }

        scrollOffset += dy
        // With a height of 800, each down-scroll event fires onHide once the sum exceeds 800. Each
        // up-scroll event fires onShow while the sum's magnitude is at most 800.
        if (dy > 0 && abs(scrollOffset) > recyclerView.height) {
            onHide()
        } else if (dy < 0 && abs(scrollOffset) <= recyclerView.height) {
            onShow()
        }
        super.onScrolled(recyclerView, dx, dy)
    }

    open fun onShow() {
        // nothing
    }

    open fun onHide() {
        // nothing
    }

    fun resetOffset() = updateOffset(0)

    /**
     * Re-evaluates at once against the height captured on the first scroll. Before any scroll the
     * threshold is null, so only the offset changes.
     */
    fun updateOffset(offset: Int) {
        scrollOffset = offset
        threshold?.also {
            if (abs(scrollOffset) > it) onHide()
            else if (abs(scrollOffset) <= it) onShow()
        }
    }

}
