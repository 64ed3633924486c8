/*
 * Radio button that, when constructed, sets its typeface to the regular font from FontCache with
 * normal style.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton
import ir.welveto.app.app.components.FontCache

class MyRadioButton(context: Context, attributeSet: AttributeSet) :
    AppCompatRadioButton(context, attributeSet) {

    init {
        applyFont()
    }

    private fun applyFont() {
        setTypeface(FontCache.loadRegular(context), Typeface.NORMAL)
    }
}
