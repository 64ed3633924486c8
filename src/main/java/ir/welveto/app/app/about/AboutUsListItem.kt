/*
 * Shows one grid tile for an about-us entry: it loads the entry's image from its media hash
 * without center-cropping and shows its title, or empty text if the title is null.
 */
package ir.welveto.app.app.about

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JAboutUsItem
import ir.welveto.app.util.toMediaUrl
import kotlinx.android.synthetic.main.item_list_about_us.view.*

class AboutUsListItem(data: JAboutUsItem) :
        DataItem<JAboutUsItem>(data) {

    private val itemViewId = R.id.item_about_us
    private val layoutResId = R.layout.item_list_about_us

    init {
        // Kotlin's nullable hashCode gives 0 for a null title, so untitled entries, like entries
        // with equal titles, share one identifier.
        identifier = data.title.hashCode().toLong()
    }

    override val type: Int
        get() = itemViewId

    override val layoutRes: Int
        get() = layoutResId

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        val ctx = holder.context
        ImageLoader.buildRequest(ctx, data.media?.hash?.toMediaUrl(), "", centerCrop = false)
                .fit()
                .into(holder.itemView.img)
        holder.itemView.tv_item_text.text = data.title.orEmpty()
    }
}
