/*
 * A clickable text span that passes each tap to the supplied lambda and draws its text in the
 * given color, underlined only when requested.
 */
package ir.welveto.app.helpers.span

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class LinkSpan(
    private val color: Int,
    private val underlined: Boolean,
    private val clickListener: (View) -> Unit
) : ClickableSpan() {

    override fun onClick(widget: View) = clickListener(widget)

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = underlined
    }

}
