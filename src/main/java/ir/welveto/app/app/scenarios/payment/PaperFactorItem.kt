/*
 * A checkbox row for the paper-factor option. Each tap flips the item's isSelected flag, mirrors
 * the new value onto the cb_paper_factor checkbox and reports it to the listener. Binding does not
 * itself set the checkbox from isSelected.
 */
package ir.welveto.app.app.scenarios.payment

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyCheckBox
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem

class PaperFactorItem(data: String = "") : DataItem<String>(data) {

    /**
     * Must be set through setListener before the first tap, or accessing it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var setOnclick: OnPaperFactorClickListener

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.itemView.setOnClickListener {
            // For example, a tap on an unselected row sets the flag to true, checks the box, then
            // calls onChecked(true).
            isSelected = !isSelected
            holder.itemView.findViewById<MyCheckBox>(ResourceIds.cb_paper_factor).isChecked = isSelected
            setOnclick.onChecked(isSelected)
        }
    }

    fun setListener(setOnclick: OnPaperFactorClickListener) {
        this.setOnclick = setOnclick
    }

    override val layoutRes: Int = R.layout.item_paper_factor
    override val type: Int = R.id.item_paper_factor

    interface OnPaperFactorClickListener {
        fun onChecked(checked: Boolean)
    }

}
