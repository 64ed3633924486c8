/*
 * Sets a view's top margin to one of two dimension values chosen by isSame, and reassigns
 * layoutParams so the view picks up the change.
 */
package ir.welveto.app.app.chat

import android.view.View
import android.view.ViewGroup
import ir.welveto.app.R

fun View.updateItemMargin(isSame: Boolean) {
    (layoutParams as ViewGroup.MarginLayoutParams).apply {
        topMargin = resources.getDimension(if (!isSame) R.dimen.chat_list_item_top_margin_not_same else R.dimen.chat_list_item_top_bottom_margin).toInt()
    }.let { layoutParams = it }
}
