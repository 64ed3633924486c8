/*
 * View holder that can forward row clicks along with the adapter position, and offers shortcuts to
 * the item's context and strings.
 */
package ir.welveto.app.helpers.recycler

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

open class ClickViewHolder(v: View, onClick: ((View, Int) -> Unit)? = null) :
    RecyclerView.ViewHolder(v) {
    init {

        onClick?.apply {
            v.setOnClickListener {
                // adapterPosition is read when the click happens, so it reflects moves made after
                // binding and may be RecyclerView.NO_POSITION while a change is pending.
                onClick(it, adapterPosition)
            }
        }
    }

    val context: Context get() = itemView.context

    fun getString(@StringRes res: Int): String = context.getString(res)
}
