package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import ir.welveto.app.MyApplication
import ir.welveto.app.app.components.FontCache

class MyButton : AppCompatButton {
    constructor(context: Context) : super(context) {
        initTypeface()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initTypeface()
    }

    /**
     * This also translates any text that was set from XML during construction.
     */
    private fun initTypeface() {
        setTypeface(FontCache.loadRegular(context), Typeface.NORMAL)
        translateText()
    }

    /**
     * The text is replaced only when it exactly matches a dictionary key and its translation
     * differs (an entry that maps a text to itself would set it again and again); other text is
     * left as is. The translated text is not looked up again, so a cycle of entries ends.
     */
    private var translating = false

    private fun translateText() {
        val dict = (context.applicationContext as MyApplication).dictionary.getTranslations()
        if (!translating && dict.containsKey(text) && dict[text] != text.toString()) {
            translating = true
            text = (context.applicationContext as MyApplication).dictionary.getTranslations()[text]
            translating = false
        }
    }

    /**
     * Every later text change also goes through the dictionary lookup.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        translateText()
    }

}
