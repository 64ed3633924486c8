package ir.welveto.app.app.scenarios.filter.item

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import ir.welveto.app.R
import ir.welveto.app.util.dpToPx

/**
 * Draws a 1dp line in the given colour under each row, inset 25dp from both sides, except where
 * the next item is a section header.
 */
class SectionDividerDecoration(color: Int) : RecyclerView.ItemDecoration() {

    private val divider = GradientDrawable()
    private val dividerHeight = 1.dpToPx()
    private val sideMargin = 25.dpToPx()
    private var adapter: FastAdapter<GenericItem>? = null

    init {
        divider.setColor(color)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        // The adapter is cached on the first draw where it is a FastAdapter; otherwise
        // nextIsHeader stays false and every row gets a divider.
        if (adapter == null && parent.adapter is FastAdapter<*>)
            adapter = (parent.adapter as FastAdapter<GenericItem>)
        c.save()
        val childCount: Int = parent.childCount
        for (i in 0 until childCount) {

            val child: View = parent.getChildAt(i)
            // no divider is drawn right above a section header
            val nextIsHeader = adapter?.let {
                if (it.itemCount > 0) {
                    val p = parent.getChildAdapterPosition(child);
                    if (p < 0) return
                    // The last position has no next item, so it always gets a divider.
                    p < it.itemCount - 1 && it.getItem(p + 1)?.type == R.id.item_simple_text_header
                } else false
            } ?: false

            if (!nextIsHeader) {
                val left = sideMargin
                val right: Int = parent.width - sideMargin
                val rect = Rect()
                parent.getDecoratedBoundsWithMargins(child, rect)
                // Adding translationY keeps the line with the row while it moves; the line fills
                // the bottom dividerHeight pixels, e.g. bottom 200 where 1dp is 3px gives top 197.
                val bottom = rect.bottom + child.translationY
                val top = bottom.toInt() - dividerHeight
                divider.setBounds(left, top, right, bottom.toInt())
                divider.draw(c)
            }

        }
        c.restore()
    }

}
