/*
 * An edit text that, once during construction, applies the regular FontCache typeface, greys its
 * hint and swaps the hint for its translation when the application's dictionary has one.
 */
package ir.welveto.app.app.components.widgets

import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.app.components.FontCache
import android.content.Context

class MyEditText(context: Context, attributeSet: AttributeSet) : AppCompatEditText(context, attributeSet) {
    init {
        applyAttributes(attributeSet)
    }
    private fun applyAttributes(attributeSet: AttributeSet) {
        val attrs = context.obtainStyledAttributes(attributeSet, R.styleable.MyEditText, 0, 0)
        attrs.getDimension(R.styleable.MyEditText_met_hintSize, -1f)
        attrs.getDimension(R.styleable.MyEditText_met_textSize, -1f)
        attrs.recycle()

        setTypeface(FontCache.loadRegular(context), Typeface.NORMAL)
        setHintTextColor(ContextCompat.getColor(context, R.color.colorGray))
        replaceHintFromMap()
    }

    private fun replaceHintFromMap() {
        // The current hint is the lookup key, so with no matching key the layout's hint stays; the
        // application context must be MyApplication or the cast throws.
        if ((context.applicationContext as MyApplication).getDictionary().getTranslations().containsKey(hint))
            hint = (context.applicationContext as MyApplication).getDictionary().getTranslations().get(hint)
    }
}
