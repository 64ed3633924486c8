package ir.welveto.app.app.components.widgets

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout
import ir.welveto.app.MyApplication
import ir.welveto.app.R

class MyTextInputLayoutColor(context: Context, attrs: AttributeSet) :
    TextInputLayout(context, attrs) {

    init {
        applyHintStyle()
    }

    private fun applyHintStyle() {
        setHintTextAppearance(R.style.DefaultTextInputLayoutStyle)
        localizeHint()
    }

    // Swaps the hint for its entry in the application's dictionary, if it has one
    private fun localizeHint() {
        if ((context.applicationContext as MyApplication).dictionary.reverseDictionary.containsKey(
                hint
            )
        ) {
            super.setHint(
                (context.applicationContext as MyApplication).dictionary
                    .reverseDictionary[hint]
            )
        }
    }

    /**
     * Every hint change is looked up again; localizeHint sets its result through super, so a
     * translated value that is also a key is not translated again.
     */
    override fun setHint(hint: CharSequence?) {
        super.setHint(hint)
        localizeHint()
    }
}
