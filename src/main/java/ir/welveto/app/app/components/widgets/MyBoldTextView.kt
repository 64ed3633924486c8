/*
 * A MyTextView that replaces its typeface with FontCache's bold font in both constructors. Passing
 * Typeface.BOLD lets TextView fake bold if that font has no bold style.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import ir.welveto.app.app.components.FontCache

class MyBoldTextView : MyTextView {
    constructor(context: Context) : super(context) {
        applyTypeface()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        applyTypeface()
    }

    private fun applyTypeface() {
        setTypeface(FontCache.loadBold(context), Typeface.BOLD)
    }

}
