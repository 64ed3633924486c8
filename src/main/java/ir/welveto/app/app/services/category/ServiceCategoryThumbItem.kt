/*
 * A thumbnail row for a service category that shows its name and trimmed icon text. Elevations are
 * set on each bind so both texts stay above the overlay view.
 */
package ir.welveto.app.app.services.category

import android.annotation.SuppressLint
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JService
import ir.welveto.app.util.dpToPx
import kotlinx.android.synthetic.main.item_list_category_thumb.view.*

class ServiceCategoryThumbItem(data: JService) :
    DataItem<JService>(data) {

    override val type: Int = R.id.item_category_thumb
    private val layoutResId: Int = R.layout.item_list_category_thumb

    override val layoutRes: Int get() = layoutResId

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        holder.itemView.name_text.text = data.name
        holder.itemView.icon_text.text = data.ic.trim()

        // The texts at 20dp sit above the overlay at 18dp, so they draw on top of it.
        ViewCompat.setElevation(holder.itemView.name_text, 20.dpToPx().toFloat())
        ViewCompat.setElevation(holder.itemView.icon_text, 20.dpToPx().toFloat())
        ViewCompat.setElevation(holder.itemView.overlay_view, 18.dpToPx().toFloat())
    }

    override fun unbindView(holder: ClickViewHolder) {
        super.unbindView(holder)
    }
}
