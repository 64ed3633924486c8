package ir.welveto.app.app.services.category

import android.annotation.SuppressLint
import f.g.k.u
import ir.welveto.app.R
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JService
import ir.welveto.app.util.dpToPx
import kotlinx.android.synthetic.main.item_list_category_thumb.view.*

class ServiceCategoryThumbItem(data: JService) :
    DataItem<JService>(data) {

    // An id distinct from ServiceCategoryItem's, so the two row layouts are told apart by type.
    override val type: Int = R.id.item_category_thumb
    private val layoutRes: Int = R.layout.item_list_category_thumb

    override fun getLayoutRes(): Int = layoutRes

    @SuppressLint("MissingSuperCall")
    override fun bindViewHolder(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindViewHolder(holder, payloads)

        holder.itemView.name_text.text = data.name
        // Surrounding whitespace in ic never reaches the view.
        holder.itemView.icon_text.text = data.ic.trim()

        u.t0(holder.itemView.name_text, dpToPx(20))
        u.t0(holder.itemView.icon_text, dpToPx(20))
        u.t0(holder.itemView.overlay_view, dpToPx(18))
    }

    override fun unbindViewHolder(holder: ClickViewHolder) {
        super.unbindViewHolder(holder)
    }
}
