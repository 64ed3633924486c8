/*
 * Shows one filter value as a row with its name and a checkbox, where the checkbox mirrors the
 * mutable checked flag at bind time.
 */
package ir.welveto.app.app.scenarios.filter.item

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyCheckBox
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JFilter

class FilterSwitchItem(data: JFilter.FilterValue, checked: Boolean) : DataItem<JFilter.FilterValue>(data) {

    override val layoutRes = R.layout.item_filter_switch

    override val type = R.id.item_filter_switch

    var checked: Boolean = checked

    /**
     * Each bind copies checked into the checkbox and makes the box itself non-clickable. A tap
     * therefore does not toggle the box directly. It shows a new state only after checked is
     * changed and the row is bound again.
     */
    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_switch_filter).text = data.name

        (holder.itemView.findViewById(ResourceIds.cb_filter) as MyCheckBox).isChecked = checked
        (holder.itemView.findViewById(ResourceIds.cb_filter) as MyCheckBox).isClickable = false
    }

}
