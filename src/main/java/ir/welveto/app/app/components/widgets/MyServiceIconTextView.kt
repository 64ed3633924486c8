/*
 * A MyTextView that, after the parent's setup, replaces the typeface with the one
 * FontCache.loadService returns, in normal style.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import ir.welveto.app.app.components.FontCache

class MyServiceIconTextView(context: Context, attributeSet: AttributeSet) :
    MyTextView(context, attributeSet) {

    init {
        applyTypeface()
    }

    private fun applyTypeface() {
        val typeface = FontCache.loadService(context)
        setTypeface(typeface, Typeface.NORMAL)
    }
}
