/*
 * Gives every item of a RecyclerView the same left, top, right and bottom offsets in pixels,
 * whatever its position.
 */
package ir.welveto.app.ui.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
    private val left: Int, private val top: Int, private val right: Int, private val bottom: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.apply {
            // Inside apply, bare left means Rect.left, so the qualifier is needed to read the
            // constructor values.
            left = this@SpacingItemDecoration.left
            right = this@SpacingItemDecoration.right
            top = this@SpacingItemDecoration.top
            bottom = this@SpacingItemDecoration.bottom
        }
    }
}
