/*
 * Draws a page indicator with one dot per page of a bound ViewPager. setViewPager rebuilds the
 * dots and registers a listener, and each page change calls updateDots, which resizes and
 * recolours every dot so that the selected one is wider and orange.
 */
package ir.welveto.app.app.components.widgets.mySlider

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import ir.welveto.app.R
import ir.welveto.app.util.dpToPx

/**
 * One dot per page of the bound ViewPager; the dot of the current page is wider and coloured.
 */
class MyWormDotsIndicator(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var viewPager: ViewPager? = null

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = updateDots(position)
    }

    /**
     * Removes the listener from any earlier pager first. The dot count is fixed when this is
     * called; a pager with no adapter gets no dots.
     */
    fun setViewPager(viewPager: ViewPager) {
        this.viewPager?.removeOnPageChangeListener(pageChangeListener)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(pageChangeListener)
        removeAllViews()
        for (i in 0 until (viewPager.adapter?.count ?: 0)) {
            addView(View(context).apply {
                layoutParams = LayoutParams(8.dpToPx(), 8.dpToPx()).apply { setMargins(3.dpToPx(), 0, 3.dpToPx(), 0) }
            })
        }
        updateDots(viewPager.currentItem)
    }

    private fun updateDots(selected: Int) {
        for (i in 0 until childCount) {
            val dot = getChildAt(i)
            // For example, with five pages and page 2 selected, dot 2 is 16 dp wide and the others
            // 8 dp. The 4 dp radius is half the 8 dp height, which gives round ends.
            dot.layoutParams = (dot.layoutParams as LayoutParams).apply { width = (if (i == selected) 16 else 8).dpToPx() }
            dot.background = GradientDrawable().apply {
                cornerRadius = 4.dpToPx().toFloat()
                setColor(ContextCompat.getColor(context, if (i == selected) R.color.background_orange else R.color.background_gray))
            }
        }
    }
}
