/*
 * A Material button that uses the icon typeface from FontCache and, once at construction, replaces
 * its text with the dictionary's translation when its current text is a key.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import ir.welveto.app.MyApplication
import ir.welveto.app.app.components.FontCache

class MyMaterialIconButton(context: Context, attributeSet: AttributeSet): MaterialButton(context, attributeSet) {
    init {
        applyIconFont(attributeSet)
    }

    private fun applyIconFont(attrs: AttributeSet?){
        setTypeface(FontCache.loadIcon(context), Typeface.NORMAL)
        replaceTextFromMap()
    }

    private fun replaceTextFromMap() {
        // The application context must be MyApplication or the cast throws.
        if ((context.applicationContext as MyApplication).getDictionary().getTranslations().containsKey(text))
            text = (context.applicationContext as MyApplication).getDictionary().getTranslations().get(text)
    }
}
