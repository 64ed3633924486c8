/*
 * A list row for one inventory filter combination, with a price field and a stock field. The typed
 * text lives in the item's price and inventory strings rather than in the views. bindView writes
 * those strings into the fields and then attaches text watchers that copy every edit back.
 * unbindView detaches the watchers, so a recycled row stops writing into this item.
 */
package ir.welveto.app.app.createpost

import android.annotation.SuppressLint
import android.text.Editable
import android.text.InputType
import android.view.inputmethod.EditorInfo
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.SimpleTextWatcher
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JInventoryFilter
import ir.welveto.app.util.setMaxLength

class InventoryFilterItem(data: JInventoryFilter) : DataItem<JInventoryFilter>(data) {

    private val typeId = R.id.item_inventory_input
    private val layoutId = R.layout.item_list_inventory_input
    override val type: Int get() = typeId
    override val layoutRes: Int get() = layoutId

    /**
     * A zero or negative amount starts as an empty field instead of "0"; a price of 2500 starts as
     * "2500".
     */
    var price: String = if (data.price > 0) data.price.toString() else ""
    var inventory: String = if (data.inventory > 0) data.inventory.toString() else ""
    /**
     * Held so unbindView can remove the exact listener instances that bindView added.
     */
    private var priceWatcher: SimpleTextWatcher? = null
    private var inventoryWatcher: SimpleTextWatcher? = null

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        // Only the price field gets comma digit grouping, a 15 character cap and numeric input
        // here.
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_price)
            .doSeparateDigitWithComma = true
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_price).editText.let {
            it.setMaxLength(15)
            it.inputType = InputType.TYPE_CLASS_NUMBER
        }
        // Next moves focus on from price, and Done ends input at the stock field.
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_price).setImeAction(EditorInfo.IME_ACTION_NEXT)
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_inventory).setImeAction(EditorInfo.IME_ACTION_DONE)
        val name = holder.itemView.findViewById<MyTextView>(ResourceIds.tv_inventory_filter_name)
        name.text = data.filtersNameCombination
        // The fields are filled before the watchers exist, so this initial text doesn't trigger a
        // write-back.
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_price).setText(price)
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_inventory)
            .setText(inventory)
        priceWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                price = holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_price).text
            }
        }
        inventoryWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                inventory =
                    holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_inventory).text
            }
        }
        // Each bind adds new watchers, which is why unbindView must run before the view is bound
        // to another item.
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_price).editText.addTextChangedListener(
            priceWatcher
        )
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_inventory).editText.addTextChangedListener(
            inventoryWatcher
        )
    }

    override fun unbindView(holder: ClickViewHolder) {
        super.unbindView(holder)
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_price).editText.removeTextChangedListener(
            priceWatcher
        )
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_inventory).editText.removeTextChangedListener(
            inventoryWatcher
        )
    }

}
