/*
 * A recycler row for one service category. bindView reads isExpanded, showIcon, data.hasChild and
 * fullWidthDivider to set text color, icon, arrow and margins. expand, collapse and toggle only
 * change the flag, so the row has to be bound again before a change becomes visible.
 */
package ir.welveto.app.app.services.category

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import ir.welveto.app.R
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JService
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.getColorCompat
import ir.welveto.app.util.getDynamicString
import kotlinx.android.synthetic.main.item_list_category.view.*

class ServiceCategoryItem(data: JService, private val showIcon: Boolean = true, private var fullWidthDivider: Boolean = false) :
    DataItem<JService>(data) {

    override val type: Int = R.id.item_category
    private val layoutResId: Int = R.layout.item_list_category
    // Starts as true, so a new row reports itself as selected until told otherwise.
    private var selected = true
    // Drives the arrow and text color; changed by expand, collapse and toggle
    var isExpanded = false

    init {
        // Rows with equal ids share an identifier. Different ids can still collide through
        // hashCode.
        identifier = data.id.hashCode().toLong()
    }

    override var isSelected: Boolean
        get() = selected
        set(selected) {
            this.selected = selected
        }

    override val layoutRes: Int get() = layoutResId

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        val textColor = holder.context.getColorCompat(
            if (isExpanded) R.color.orange_light_2 else R.color.text_black_white)

        holder.itemView.name_text.setTextColor(textColor)
        holder.itemView.icon_text.setTextColor(textColor)

        holder.itemView.name_text.text = data.name
        // Trimmed so that surrounding whitespace in the icon glyph does not shift it.
        holder.itemView.icon_text.text = data.ic.trim()

        val iconVisibility = if (showIcon)
            View.VISIBLE
        else
            View.GONE
        // INVISIBLE rather than GONE keeps the arrow's space, so rows with and without children
        // stay aligned.
        val arrowVisibility = if (data.hasChild) View.VISIBLE else View.INVISIBLE

        // The arrow text is set only for rows with children. Otherwise the arrow is hidden anyway.
        if (data.hasChild)
        holder.itemView.arrow_icon.text =
            if (isExpanded)
                holder.context.getDynamicString(R.string.icon_arrow_up)
            else
                holder.context.getDynamicString(R.string.icon_arrow_left)
        holder.itemView.icon_text.visibility = iconVisibility
        holder.itemView.arrow_icon.visibility = arrowVisibility
        applyMargins(holder)
    }

    // The name margin is 5dp when expanded and 20dp when collapsed. The divider starts at 60dp
    // unless fullWidthDivider is set, whatever the expansion. With a full-width divider it starts
    // at 20dp expanded and 35dp collapsed.
    private fun applyMargins(holder: ClickViewHolder) {
        holder.itemView.name_text.layoutParams =
            (holder.itemView.name_text.layoutParams as ViewGroup.MarginLayoutParams).apply {
                if (isExpanded)
                    marginStart = dpToPx(5)
                else
                    marginStart = dpToPx(20)
            }
        holder.itemView.divider_line.layoutParams =
            (holder.itemView.divider_line.layoutParams as ViewGroup.MarginLayoutParams).apply {
                if (!fullWidthDivider)
                    marginStart = dpToPx(60)
                else if (isExpanded)
                    marginStart = dpToPx(20)
                else
                    marginStart = dpToPx(35)
            }
    }

    fun collapse() {
        isExpanded = false
    }

    fun expand() {
        isExpanded = true
    }

    fun toggle() {
        isExpanded = !isExpanded
    }
}
