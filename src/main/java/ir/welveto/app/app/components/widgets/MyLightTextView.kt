/*
 * An open MyTextView whose constructors both set the light typeface from FontCache after the
 * MyTextView constructor has finished, so subclasses start from this typeface.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import ir.welveto.app.app.components.FontCache

open class MyLightTextView: MyTextView {
    constructor(context: Context) : super(context){
        applyTypeface()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet){
        applyTypeface()
    }

    private fun applyTypeface(){
        setTypeface(FontCache.loadLight(context), Typeface.NORMAL)
    }
}
