/*
 * FastAdapter click hook that attaches to the child view with viewId in each bound row and passes
 * the clicked position and item to a callback.
 */
package ir.welveto.app.helpers.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ViewClickHandler<Item : com.mikepenz.fastadapter.items.AbstractItem<out RecyclerView.ViewHolder>>(
    private val viewId: Int,
    private val onViewClick: (position: Int, item: Item) -> Unit
) : com.mikepenz.fastadapter.listeners.ClickEventHook<Item>() {
    /**
     * A row whose layout has no view with viewId returns null here, so that row gets no click
     * listener from this hook.
     */
    override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
        return viewHolder.itemView.findViewById(viewId)
    }

    override fun onClick(v: View, position: Int, fastAdapter: com.mikepenz.fastadapter.FastAdapter<Item>, item: Item) {
        onViewClick(position, item)
    }

}
