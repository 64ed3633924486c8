/*
 * A constraint layout styled as a navigation bar, with a background color and elevation set in the
 * constructor. On its first measure it records the height and posts a one-time re-apply of its
 * layout params, which requests another layout after that pass ends.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import org.jetbrains.anko.dimen

class MyNavigationBar(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {
    /**
     * Keeps the first non-zero height spec size; a zero spec leaves it at 0, so a later measure
     * can fill it.
     */
    var viewHeight = 0
    private var insetPosted = false

    init {
        styleBar()
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // Looks up the platform's status_bar_height dimension by name; when it is missing the id
        // is 0 and the height returned is 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun styleBar() {
        setBackgroundColor(ContextCompat.getColor(context, R.color.home_nav_bar_background))
        ViewCompat.setElevation(this, context.dimen(R.dimen.nav_bar_elevation).toFloat())
    }

    private fun applyStatusBarInset() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        getStatusBarHeight()
        // re-applies the current layout params, which requests a new layout
        layoutParams.run {
            layoutParams = this
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (viewHeight == 0)
            viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Posted so the layout request happens after this measure pass, not inside it; only
        // the first measure posts.
        if (insetPosted) return
        insetPosted = true
        this.post(object : Runnable {
            override fun run() {
                this@MyNavigationBar.applyStatusBarInset()
            }
        })
    }
}
