/*
 * Binds an empty-state RecyclerView row: the message and icon glyph come from string resources via
 * getDynamicString, and the action button is shown, labelled and wired only when a callback is
 * given.
 */
package ir.welveto.app.app.components

import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.util.getDynamicString

class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val rootView = view
    private val context = view.context

    fun bind(
        @StringRes textId: Int,
        @StringRes iconId: Int,
        @StringRes actionTextId: Int? = null,
        onAction: (() -> Unit)? = null
    ) {
        rootView.findViewById<MyMediumTextView>(ResourceIds.empty_view_text).text = context.getDynamicString(textId)
        val icon = rootView.findViewById<MyIconTextView>(ResourceIds.empty_view_icon)
        // iconId names a string that the icon view draws as a glyph, not a drawable.
        icon.text = context.getDynamicString(iconId)

        // A null onAction leaves the button untouched, so it keeps the visibility and listener
        // from the layout or from an earlier bind of this recycled holder.
        if (onAction != null) {
            rootView.findViewById<MyMaterialButton>(ResourceIds.empty_view_action_button).setVisibility(View.VISIBLE)
            // A missing actionTextId falls back to R.string.err_no_item.
            rootView.findViewById<MyMaterialButton>(ResourceIds.empty_view_action_button).text =
                context.getDynamicString(actionTextId ?: R.string.err_no_item)
            rootView.findViewById<MyMaterialButton>(ResourceIds.empty_view_action_button).setOnClickListener { onAction() }
        }
    }
}
