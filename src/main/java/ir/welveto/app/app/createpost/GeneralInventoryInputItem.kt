/*
 * A list row that shows one general inventory number in an edit field, and fills the field only
 * when a positive value was given.
 */
package ir.welveto.app.app.createpost

import android.annotation.SuppressLint
import android.view.View
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem

class GeneralInventoryInputItem(data: Int? = null) : DataItem<Int?>(data) {
    private val typeId = R.id.item_inventory_general_input
    private val layoutId = R.layout.item_list_general_inventory_input
    override val type: Int get() = typeId
    override val layoutRes: Int get() = layoutId

    /**
     * Holds the row view from the most recent bind. Only bindView sets it.
     */
    var itemView: View? = null
        private set

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        itemView = holder.itemView

        // Elvis binds tighter than the comparison, so this reads (data ?: 0) > 0: null, 0 or a
        // negative value leave the field untouched, while 5 writes "5".
        if (data ?: 0 > 0) {
            val editText =
                holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_general_inventory)
            editText.setText(data.toString())
        }

    }

}
