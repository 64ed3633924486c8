/*
 * A progress bar whose indeterminate drawable is tinted, in the constructor, with colorAccent, or
 * with the mpbar_progressColor attribute when that is set.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import ir.welveto.app.R

class MyProgressBar : ProgressBar {
    /**
     * Null attributes skip the lookup, so the accent color is used.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        progressColor = ContextCompat.getColor(context, R.color.colorAccent)
        if (attrs != null) {
            val attrsA = context.obtainStyledAttributes(attrs, R.styleable.MyProgressBar)
            if (attrsA.hasValue(R.styleable.MyProgressBar_mpbar_progressColor)) {
                progressColor =
                    attrsA.getColor(R.styleable.MyProgressBar_mpbar_progressColor, progressColor)
            }
            attrsA.recycle()
        }
        setProgressColor(progressColor)
    }

    private var progressColor: Int = 0

    fun setProgressColor(color: Int) {
        // SRC_IN paints the color over the drawable's own shape. Only the indeterminate drawable
        // changes, and the stored progressColor field is not updated.
        indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
