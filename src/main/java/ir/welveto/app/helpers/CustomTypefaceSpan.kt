/*
 * Swaps the typeface used to measure and draw the spanned text. An explicit Typeface wins;
 * otherwise a normal-style face is created from the family name.
 */
package ir.welveto.app.helpers

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(private val family: String?, private val typeface: Typeface?) : MetricAffectingSpan() {

    constructor(typeface: Typeface?) : this(null, typeface)

    override fun updateDrawState(ds: TextPaint) = apply(ds)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    private fun apply(paint: Paint) {
        // With neither a typeface nor a family, it returns and leaves the paint untouched.
        val tf = typeface ?: family?.let { Typeface.create(it, Typeface.NORMAL) } ?: return
        // Keeps the bold/italic the paint already asked for and the new face cannot provide.
        val missing = (paint.typeface?.style ?: 0) and tf.style.inv()
        if (missing and Typeface.BOLD != 0) paint.isFakeBoldText = true
        // A negative skew slants glyphs to the right to imitate italic.
        if (missing and Typeface.ITALIC != 0) paint.textSkewX = -0.25f
        paint.typeface = tf
    }
}
