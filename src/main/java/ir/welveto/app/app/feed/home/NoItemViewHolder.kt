/*
 * Fills the feed row shown when there are no items with the icon text and message from a
 * JFeedNoItem, looking both views up on each bind.
 */
package ir.welveto.app.app.feed.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.models.JFeedNoItem

class NoItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindNoItem(noItem: JFeedNoItem) {
        itemView.findViewById<MyIconTextView>(R.id.tv_ic_no_item ).text = noItem.icon
        itemView.findViewById<MyTextView>(R.id.tv_no_item_message).text = noItem.message
    }

}
