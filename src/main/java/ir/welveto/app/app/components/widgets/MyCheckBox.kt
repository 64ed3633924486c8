/*
 * A checkbox that uses the shared regular font. Each time its text is set, it swaps the text for
 * the dictionary translation when the text is a key. Its only constructor takes an AttributeSet.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import ir.welveto.app.MyApplication
import ir.welveto.app.app.components.FontCache

class MyCheckBox : AppCompatCheckBox {
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        applyTypeface()
    }

    private fun applyTypeface() {
        setTypeface(FontCache.loadRegular(context), Typeface.NORMAL)
    }

    private var translating = false

    private fun translateText() {
        // The flag is set during the nested setText call, so a translation that is itself a key is
        // kept rather than looked up again.
        if (translating) return
        val dict = (context.applicationContext as MyApplication).dictionary.getTranslations()
        if (dict.containsKey(text)) {
            translating = true
            try {
                this.text = (context.applicationContext as MyApplication).dictionary.getTranslations()[text]
            } finally {
                // This runs even if the lookup or the assignment throws, so later text changes are
                // still translated.
                translating = false
            }
        }
    }

    /**
     * The assignment in translateText re-enters this override, but the lookup does not run again on the
     * translated text.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        translateText()
    }
}
