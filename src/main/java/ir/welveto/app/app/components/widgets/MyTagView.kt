/*
 * Shows a horizontal row of tags with selection state. The view and its adapter share one items
 * list, which updateTags refills in place. A tap comes back through the adapter's callback,
 * updates selection here, rebinds, and then reaches the caller's onClick.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.models.TagViewColorData

class MyTagView : RecyclerView {

    data class TagItem(val id: String, var icon: String, var name: String, var selected: Boolean, val hasChild: Boolean, val slug: String? = null, var data: Any? = null)

    /**
     * Handed by reference to the adapter, so it must be changed in place, not replaced.
     */
    var items = arrayListOf<MTagItem>()
    private var selectable = true
    private var singleChoice = true
    var onClick: ((position: Int) -> Unit)? = null

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    private fun init() {
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        adapter = MyTagViewAdapter(context, this.items, TagViewColorData()) {
            if (selectable) {
                // Taps only ever select: a tapped tag stays selected, and single choice clears the
                // rest first.
                if (singleChoice) items.forEach { it.selected = false }
                items[it].selected = true
                adapter?.notifyDataSetChanged()
            }
            onClick?.invoke(it)
        }
    }

    /**
     * Replaces all tags and settings; an omitted onClick clears the earlier callback, and an empty
     * list hides the view.
     */
    fun updateTags(
        items: List<MTagItem>,
        selectable: Boolean = true,
        singleChoice: Boolean = true,
        tagViewColor: TagViewColorData,
        animate: Boolean = false,
        onClick: ((position: Int) -> Unit)? = null
    ) {
        this.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        val oldSize = this.items.size
        this.items.clear()
        this.items.addAll(items)
        this.selectable = selectable
        this.singleChoice = singleChoice
        this.onClick = onClick
        (adapter as MyTagViewAdapter).tagViewColor = tagViewColor
        if (animate) {
            val newSize = this.items.size
            // E.g. 3 tags becoming 5: positions 0-2 change and 2 are inserted at 3; 5 becoming 2:
            // 0-1 change and 3 are removed from 2.
            adapter?.notifyItemRangeChanged(0, minOf(oldSize, newSize))
            if (newSize > oldSize) adapter?.notifyItemRangeInserted(oldSize, newSize - oldSize)
            else if (oldSize > newSize) adapter?.notifyItemRangeRemoved(newSize, oldSize - newSize)
        } else
            adapter?.notifyDataSetChanged()
    }
}
