package ir.welveto.app.helpers.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ViewClickHandler<Item : g.f.a.x.a<out RecyclerView.ViewHolder>>(
    private val viewId: Int,
    private val onViewClick: (position: Int, item: Item) -> Unit
) : g.f.a.y.a<Item>() {
    /**
     * Null when the item view has no child with viewId.
     */
    override fun a(viewHolder: RecyclerView.ViewHolder): View? {
        return viewHolder.itemView.findViewById(viewId)
    }

    override fun c(v: View, position: Int, fastAdapter: g.f.a.b<Item>, item: Item) {
        // Only position and item reach onViewClick; the view and fastAdapter are dropped.
        onViewClick(position, item)
    }

}
