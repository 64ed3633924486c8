/*
 * A list item for one selectable promotion. It shows the icon, name, description and a bracketed
 * price with currency, plus a checkbox glyph. checked is a public mutable field that bindView
 * reads on each bind. Flipping it changes the glyph only after the item is bound again.
 */
package ir.welveto.app.app.upgrade

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JPromotionType
import ir.welveto.app.util.addCurrency

/**
 * checked starts false unless the caller passes true.
 */
class UpgradePromotionItem(data: JPromotionType, var checked: Boolean = false) :
    DataItem<JPromotionType>(data) {

    override val layoutRes: Int = R.layout.item_upgrade_post
    private val typeId = R.id.item_upgrade_post

    override val type: Int get() {
        return typeId
    }

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.itemView.findViewById<MyIconTextView>(ResourceIds.ic_upgrade)
            .text = data.icon
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_upgrade_name)
            .text = data.name
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_upgrade_description)
            .text = data.description
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_upgrade_price)
            .text = "(${data.price.addCurrency(holder.context!!)})"
        // Chooses between two string resources for the checkbox glyph, full or empty, on every
        // bind. A recycled row never keeps the previous item's state.
        if (checked) {
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.upgrade_check_box_icon)
                .text = holder.getString(R.string.icon_check_box_full)
        } else {
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.upgrade_check_box_icon)
                .text = holder.getString(R.string.icon_check_box_empty)
        }
    }
}
