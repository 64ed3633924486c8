/*
 * Draws a 1dp line along the bottom of each visible RecyclerView row, on top of the row content,
 * with the right end inset by 55dp. Header rows and rows directly above a header get no line. The
 * FastAdapter is read from the parent on the first draw and cached. If the parent's adapter is not
 * a FastAdapter, the header checks are skipped and every row gets a line.
 */
package ir.welveto.app.app.feed.post

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import ir.welveto.app.R
import ir.welveto.app.util.dpToPx

class SearchDividerDecoration(color: Int) : RecyclerView.ItemDecoration() {
    /**
     * Stays null until a draw finds a FastAdapter on the parent. It is not replaced afterwards.
     */
    private var adapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>? = null
    private val divider = GradientDrawable()
    private val dividerHeight: Int
    private val endInset: Int

    init {
        divider.setColor(color)
        // The sizes are converted once here, so each draw works in pixels.
        dividerHeight = dpToPx(1)
        endInset = dpToPx(55)
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        if (adapter == null && parent.adapter is FastAdapter<*>) {
            adapter = parent.adapter as FastAdapter<IItem<out RecyclerView.ViewHolder>>
        }
        canvas.save()
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            // The property is a var, so a local copy is needed for the null check to smart-cast.
            val adapter = adapter
            if (adapter != null) {
                if (adapter.itemCount > 0) {
                    var position = parent.getChildAdapterPosition(child)
                    // A negative position means the child has no adapter position, for example
                    // while it is being removed, so it gets no divider.
                    if (position < 0) {
                        continue
                    }
                    // No divider on a header row or right above one
                    if (adapter.getItem(position)?.type == R.id.item_simple_text_header) {
                        continue
                    }

                    // The bound check keeps getItem(position + 1) inside the list. For example,
                    // with a header at index 3, the row at index 2 is skipped. The last row always
                    // gets a line.
                    if (position < adapter.itemCount - 1 && adapter.getItem(position + 1)?.type == R.id.item_simple_text_header
                    ) {
                        continue
                    }
                }
            }
            val dividerLeft = 0
            // For example, a 1080px-wide list at density 3 gives an endInset of 165, so the line
            // spans 0 to 915.
            val dividerRight = parent.width - endInset
            val bounds = Rect()
            parent.getDecoratedBoundsWithMargins(child, bounds)
            // Adding translationY makes the line follow rows that are moving during item
            // animations.
            val dividerBottom = (bounds.bottom + child.translationY).toInt()
            // The line sits just inside the row's decorated bottom edge, covering its last
            // dividerHeight pixels.
            val dividerTop = dividerBottom - dividerHeight
            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
            divider.draw(canvas)
        }
        canvas.restore()
    }
}
