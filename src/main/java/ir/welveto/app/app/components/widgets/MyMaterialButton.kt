/*
 * A Material button that sets the regular FontCache typeface and, when the application dictionary
 * has its current text as a key, swaps in the translation. Each constructor does this once; text
 * set afterwards is shown as given.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import ir.welveto.app.MyApplication
import ir.welveto.app.app.components.FontCache

class MyMaterialButton : MaterialButton{
    constructor(context: Context) : super(context){
        applyFont(null)
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet){
        applyFont(attributeSet)
    }

    private fun applyFont(attrs: AttributeSet?){
        setTypeface(FontCache.loadRegular(context), Typeface.NORMAL)
        replaceTextFromMap()
    }

    private fun replaceTextFromMap() {
        // The application context must be MyApplication or the cast throws.
        if ((context.applicationContext as MyApplication).getDictionary().getTranslations().containsKey(text))
            text = (context.applicationContext as MyApplication).getDictionary().getTranslations().get(text)
    }
}
