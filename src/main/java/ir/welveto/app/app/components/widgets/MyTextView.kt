/*
 * A text view that sets the regular FontCache typeface, reads custom XML flags for strike-through
 * and deferred alignment, and passes every text it is given through the application's reverse
 * dictionary. The init block applies the typeface and the first lookup before it reads the
 * attributes. Later setText calls repeat the lookup, and localizeText writes through super so its
 * output is not fed back into itself.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.app.components.FontCache

open class MyTextView @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attributes, defStyleAttr) {

    init {
        applyTypeface()
        if (attributes != null) applyAttributes(attributes)
    }

    /**
     * Called from init without defStyleAttr, so only the two-argument obtainStyledAttributes
     * branch is reached there; the TypedArray is recycled at the end.
     */
    private fun applyAttributes(
        attributes: AttributeSet,
        defStyleAttr: Int? = null
    ) {
        val typedArray =
            if (defStyleAttr == null) context.obtainStyledAttributes(
                attributes,
                R.styleable.MyTextView
            )
            else context.obtainStyledAttributes(
                attributes,
                R.styleable.MyTextView,
                defStyleAttr,
                0
            )
        // mtv_strikeThrough strikes the text through, mtv_isPost and mtv_isRight request the
        // deferred alignment.
        if (typedArray.getBoolean(R.styleable.MyTextView_mtv_strikeThrough, false)) {
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
        val isPost = typedArray.getBoolean(R.styleable.MyTextView_mtv_isPost, false)
        val isRight = typedArray.getBoolean(R.styleable.MyTextView_mtv_isRight, false)
        // isRight has an effect only when isPost is true; without isPost, neither alignment is
        // applied.
        if (isPost) postTextAlignment(isRight)
        typedArray.recycle()
    }

    private fun applyTypeface() {
        val typeface = FontCache.loadRegular(context)
        setTypeface(typeface, Typeface.NORMAL)
        localizeText()
    }

    // Swaps the text for its entry in the application's dictionary, if it has one
    private fun localizeText() {
        if ((context.applicationContext as MyApplication).dictionary.reverseDictionary.containsKey(
                text
            )
        ) {
            super.setText(
                (context.applicationContext as MyApplication).dictionary
                    .reverseDictionary[text],
                TextView.BufferType.NORMAL
            )
        }
    }


    /**
     * The alignment is set inside post, so it runs after the work already on the main thread's
     * queue and overrides any alignment set synchronously before then; right gives VIEW_END,
     * otherwise VIEW_START.
     */
    fun postTextAlignment(right: Boolean) {
        post {
            textAlignment =
                if (right) View.TEXT_ALIGNMENT_VIEW_END else View.TEXT_ALIGNMENT_VIEW_START
        }
    }

    /**
     * All text changes pass through the dictionary lookup once; the replacement set inside
     * localizeText is not looked up again.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        localizeText()
    }

}
