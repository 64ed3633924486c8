/*
 * Shows a search suggestion as one line. The keyword stays in the normal color and the rest of the
 * line is orange. When the suggestion has no service id, an all-services template is filled with
 * the keyword. Otherwise the keyword is followed by a space and a template filled with the service
 * name.
 */
package ir.welveto.app.app.feed.post

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JSearchSuggest
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString

class SuggestItem(data: JSearchSuggest) : DataItem<JSearchSuggest>(data) {
    /**
     * Uses the same layout as SearchRecommendItem but its own type id, so the two rows can be told
     * apart.
     */
    override val layoutRes: Int = R.layout.item_list_search_recommend
    override val type: Int = R.id.item_search_suggest

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        // A null or blank service id counts as no service. A service with an id but no name fills
        // in an empty string.
        val title = if (data.service?.id.isNullOrBlank()) {
            holder.context.getDynamicString(R.string.search_suggestion_all_services).fillPlaceholders(data.text)
        } else {
            "${data.text} ${
                    holder.context.getDynamicString(R.string.search_suggest_item_title).fillPlaceholders(data.service?.name ?: "")
            }"
        }
        val color = getColor(holder.context, R.color.text_orange)
        val spannedString = SpannableString(title)
        val foregroundColorSpan = ForegroundColorSpan(color)
        // Everything from one character past the keyword to the end is colored. For example, with
        // text "pizza", the span starts at index 6, right after "pizza ". data.text must be
        // non-null here, or !! throws.
        spannedString.setSpan(
            foregroundColorSpan,
            data.text!!.length + 1,
            spannedString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        holder.itemView.findViewById<MyLightTextView>(ResourceIds.search_title_text).text = spannedString
    }

}
