/*
 * Builds one picker row for a JPicker: layoutRes gives its layout, type tells the adapter its view
 * type, and bindView writes the entry's title into the row's text view after the base binding.
 */
package ir.welveto.app.app.components.widgets.picker

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JPicker

class PickerItem(data: JPicker) : DataItem<JPicker>(data) {
    override val layoutRes = R.layout.item_list_picker

    override val type = R.id.item_picker

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.itemView.findViewById<MyMediumTextView>(ResourceIds.tv_item).text = data.title
    }
}
