/*
 * Binds one sort row in a RecyclerView: it shows the name of the selected sort option, a title,
 * and two icons that switch the post layout between grid and list. User actions go back out
 * through the callbacks given to bind. bind must run before onItemSelected, because it fills the
 * lateinit data and sortOptionTab that onItemSelected reads; otherwise an
 * UninitializedPropertyAccessException is thrown. updateSortColors is the only place the two icon
 * colors are set, and orange marks the active layout.
 */
package ir.welveto.app.app.feed.home

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.components.widgets.picker.PickerDialog.OnPickerItemSelectListener
import ir.welveto.app.app.feed.ItemStateListener.ExpandState
import ir.welveto.app.models.JPicker
import ir.welveto.app.models.JSort
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.setSafeOnClickListener

class SortPickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), OnPickerItemSelectListener {
    private val context: Context = itemView.context
    private lateinit var data: JSort
    private lateinit var sortOptionTab: ((key: String, value: String) -> Unit)

    /**
     * true turns the grid icon orange and the list icon gray; false does the reverse, so exactly
     * one icon is highlighted.
     */
    private fun updateSortColors(isGird: Boolean) {
        if (isGird) {
            itemView.findViewById<MyIconTextView>(R.id.ic_gird_sort).setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.text_orange
                    )
            )
            itemView.findViewById<MyIconTextView>(R.id.ic_list_sort).setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.text_grayDark_grayLight
                    )
            )
        } else {
            itemView.findViewById<MyIconTextView>(R.id.ic_gird_sort).setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.text_grayDark_grayLight
                    )
            )
            itemView.findViewById<MyIconTextView>(R.id.ic_list_sort).setTextColor(
                    ContextCompat.getColor(context, R.color.text_orange)
            )
        }
    }

    fun bind(
            data: JSort,
            title: String?,
            postStyleDisplay: ExpandState,
            onOptionClick: (title: String, options: List<JSort.SortOption>) -> Unit,
            sortStyleTab: (isGridView: Boolean) -> Unit,
            sortOptionTab: ((key: String, value: String) -> Unit)
    ) {
        this.data = data
        this.sortOptionTab = sortOptionTab
        // If no option's value equals selectedValue, tv_sort is left unchanged and may still show
        // text from an earlier binding of this recycled view. If several options match, the last
        // one wins.
        data.values.forEach {
            if (it.value == data.selectedValue) {
                itemView.findViewById<MyTextView>(R.id.tv_sort).text = it.name
            }
        }

        // The click only forwards a localized title and every option to onOptionClick; tv_sort
        // changes later, in onItemSelected.
        itemView.findViewById<RoundRectView>(R.id.cvg_sp_sort).setOnClickListener {
            onOptionClick.invoke(context.getDynamicString(R.string.msg_sort), data.values)
        }

        // A null title shows as an empty string, so text from an earlier binding does not remain.
        itemView.findViewById<MyTextView>(R.id.tv_sort_title).text = title ?: ""

        // EXPANDED maps to the list layout, and any other state maps to the grid layout.
        if (postStyleDisplay == ExpandState.EXPANDED) {
            updateSortColors(false)
        } else {
            updateSortColors(true)
        }

        // The holder recolors the icons itself right after notifying the callback, so the
        // highlight changes without a rebind.
        itemView.findViewById<MyIconTextView>(R.id.ic_gird_sort).setSafeOnClickListener {
            sortStyleTab.invoke(true)
            updateSortColors(true)
        }

        itemView.findViewById<MyIconTextView>(R.id.ic_list_sort).setSafeOnClickListener {
            sortStyleTab.invoke(false)
            updateSortColors(false)
        }
    }

    /**
     * Reports the bound sort key with the picked item's id as its value, then shows the picked
     * item's title in place of the old option name.
     */
    override fun onItemSelected(selectedItem: JPicker, title: String?) {
        sortOptionTab.invoke(data.key, selectedItem.id)

        itemView.findViewById<MyTextView>(R.id.tv_sort).text = selectedItem.title
    }
}
