/*
 * A selectable region row in a single-choice list. Its identifier comes from the region id, and
 * each bind redraws the radio icon from the selection state and the region name.
 */
package ir.welveto.app.app.scenarios.location.singlechoice

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JRegion
import ir.welveto.app.util.toPersianNum

class RegionSingleChoiceItem(data: JRegion) : DataItem<JRegion>(data) {
    override val layoutRes: Int = R.layout.item_list_location_single_choice
    override val type: Int = R.id.item_location_single_choice

    init {
        // The identifier is the hash of data.id widened to Long, so two items with equal ids get
        // the same identifier.
        identifier = data.id.hashCode().toLong()
    }

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        // The icon glyph follows isSelected: the full radio-button string when selected, the empty
        // one otherwise.
        holder.itemView.findViewById<MyIconTextView>(R.id.selection_icon).text =
            holder.context.getString(if (isSelected) R.string.icon_radio_button_full else R.string.icon_radio_button_empty)
        // the name is shown with its digits converted to Persian
        holder.itemView.findViewById<MyLightTextView>(R.id.location_text).text =
            data.name?.toPersianNum()
        super.bindView(holder, payloads)
    }

}
