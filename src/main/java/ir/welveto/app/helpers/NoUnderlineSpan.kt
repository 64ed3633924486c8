/*
 * Click span for link text that turns off the underline and leaves the click action to subclasses.
 */
package ir.welveto.app.helpers

import android.text.TextPaint
import android.text.style.ClickableSpan

abstract class NoUnderlineSpan : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
