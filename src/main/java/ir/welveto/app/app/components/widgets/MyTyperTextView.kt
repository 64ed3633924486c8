/*
 * A TyperTextView from the htextview library with the regular FontCache typeface and the
 * mtv_strikeThrough flag read from MyTextView's attributes; the mtv_isPost and mtv_isRight flags
 * of that set are not read here, and no dictionary lookup is done.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import ir.welveto.app.R
import ir.welveto.app.app.components.FontCache

open class MyTyperTextView(context: Context, attributeSet: AttributeSet) :
    com.hanks.htextview.typer.TyperTextView(context, attributeSet) {

    init {
        applyTypeface()
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.MyTextView)
        if (typedArray.getBoolean(R.styleable.MyTextView_mtv_strikeThrough, false)) {
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
        typedArray.recycle()
    }


    private fun applyTypeface() {
        val typeface = FontCache.loadRegular(context)
        setTypeface(typeface, Typeface.NORMAL)
    }

}
