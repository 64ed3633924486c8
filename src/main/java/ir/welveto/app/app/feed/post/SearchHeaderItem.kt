/*
 * A section header row showing a text label on a configurable background. Its type id is the one
 * SearchDividerDecoration checks to leave out dividers on and just above headers.
 */
package ir.welveto.app.app.feed.post

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.util.getColor

class SearchHeaderItem(
    data: String,
    private var backgroundColor: Int = R.color.fragment_background_secondary
) : DataItem<String>(data) {
    override val layoutRes: Int = R.layout.item_list_simple_text_header
    override val type: Int = R.id.item_simple_text_header

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.itemView.findViewById<MyMediumTextView>(ResourceIds.search_header_text).text = data
        // backgroundColor holds a color resource id, which is resolved to a color value on each
        // bind.
        holder.itemView.findViewById<MyMediumTextView>(ResourceIds.search_header_text)
            .setBackgroundColor(getColor(holder.context, backgroundColor))
    }
}
