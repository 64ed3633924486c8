/*
 * A MyTextView whose constructors both set the icon typeface from FontCache after the MyTextView
 * constructor has finished, so this typeface is the last one applied.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import ir.welveto.app.app.components.FontCache

class MyIconTextView: MyTextView {
    constructor(context: Context) : super(context){
        applyTypeface()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet){
        applyTypeface()
    }

    private fun applyTypeface(){
        setTypeface(FontCache.loadIcon(context), Typeface.NORMAL)
    }
}
