/*
 * Item decoration that draws one drawable as a horizontal divider under recycler rows. The sizes
 * given in the constructor are turned into pixels once, using the system display metrics, and each
 * pass of onDraw places the drawable at the bottom edge of a child's decorated bounds.
 */
package ir.welveto.app.helpers.recycler

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.recyclerview.widget.RecyclerView

class DividerItemDecoration(
    private val mDrawable: Drawable,
    unit: Int = TypedValue.COMPLEX_UNIT_DIP,
    height: Float = 1f,
    left: Float = 0f,
    offset: Float = 0f,
    right: Float = 0f,
    bottomOffset: Float = 0f
) : RecyclerView.ItemDecoration() {
    private fun Float.toPixels(unit: Int): Int {
        return TypedValue.applyDimension(
            unit,
            this,
            Resources.getSystem().displayMetrics
        ).toInt()
    }

    /**
     * toInt truncates the converted value; for example, 1dp at density 1.5 becomes 1 pixel.
     */
    private val height = height.toPixels(unit)
    private val left = left.toPixels(unit)
    private val offset = offset.toPixels(unit)
    private val bottomOffset = bottomOffset.toPixels(unit)
    private val right = right.toPixels(unit)

    // Draws a divider below every child except the last one.
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        c.save()

        var i = 0

        // Subtracting one skips the last attached child, so no divider is drawn below it, and an
        // empty list gives -1 and draws nothing.
        val childCount = parent.childCount - 1
        while (i < childCount) {
            val child = parent.getChildAt(i)
            val right = parent.width - right
            val location = Rect()
            parent.getDecoratedBoundsWithMargins(child, location)
            val bottom = location.bottom + child.translationY
            // At density 2 with height 1dp (2px), offset 0.5dp (1px) and bottomOffset 0, top is
            // bottom - 2 + 1 and the bounds end at top + 1, so offset shortens the divider from
            // its top edge.
            val top = bottom.toInt() + bottomOffset - height + offset
            val left = left
            mDrawable.setBounds(left, top, right, top + height - offset)
            mDrawable.draw(c)
            i++
        }
        c.restore()
    }
}
