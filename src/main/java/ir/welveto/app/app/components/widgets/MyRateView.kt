/*
 * Draws a five-star rating as a horizontal row of round star icons, rebuilt from scratch each time
 * setRate is called. Stars at positions up to the rating share one colour, chosen by
 * getRatingColor for the whole rating, and the rest use rate_star_empty.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.github.florent37.shapeofview.shapes.CircleView
import ir.welveto.app.R
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.getRatingColor

class MyRateView(context: Context, attributeSet: AttributeSet) :
    LinearLayout(context, attributeSet) {

    /**
     * Writing mRate directly does not redraw anything; only setRate rebuilds the stars.
     */
    var mRate: Int = 0

    fun setRate(rate: Int) {
        mRate = rate
        createStarViews()
    }

    private fun createStarViews() {
        removeAllViews()
        orientation = HORIZONTAL
        // With rate 3, stars 1 to 3 are filled and stars 4 and 5 are empty; 0 or less leaves all
        // five empty, and 6 or more fills all five.
        for (i in 1..5) {
            val on = i <= mRate
            addView(createStarView(on))
        }
    }

    private fun createStarView(on: Boolean): View {
        val starCircle = CircleView(context)
        // Each star is a text glyph on a coloured background, with 5 dp padding, placed inside its
        // own CircleView.
        val star = MyIconTextView(context).apply {
            setTextColor(getColor(context, R.color.text_white))
            setBackgroundColor(
                getColor(
                    context,
                    if (on)
                        mRate.getRatingColor()
                    else
                        R.color.rate_star_empty
                )
            )
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
            val padding = dpToPx(5)
            setPadding(padding, padding, padding, padding)
            text = context.getDynamicString(R.string.icon_star_full)
            layoutParams =
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = dpToPx(2)
                    marginEnd = dpToPx(2)
                }
        }
        starCircle.addView(star)
        return starCircle
    }
}
