/*
 * A plain text row for a recent or recommended search term. Binding only sets the text, so both
 * kinds look the same. The kind is kept in itemType for code that handles the row.
 */
package ir.welveto.app.app.feed.post

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem

class SearchRecommendItem(data: String, val itemType: ItemType) : DataItem<String>(data) {
    override val layoutRes: Int = R.layout.item_list_search_recommend
    override val type: Int = R.id.item_search_recommend

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.itemView.findViewById<MyLightTextView>(ResourceIds.search_title_text).text = data
    }

    /**
     * Marks whether the term came from recent searches or from recommendations.
     */
    enum class ItemType {
        RECENT, RECOMMENDED
    }
}
