/*
 * Renders one social-media entry of the about-us list as a recycler item. The title's hash becomes
 * the item identifier, and binding turns the media hash into a URL and loads that image into the
 * social icon view.
 */
package ir.welveto.app.app.about

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JAboutUsItem
import ir.welveto.app.util.toMediaUrl

class AboutUsSocialItem(data: JAboutUsItem) : DataItem<JAboutUsItem>(data) {


    private val typeId = R.id.item_about_us_social

    private val layoutId = R.layout.item_list_about_us_social

    init {
        // Two entries with equal titles get equal identifiers.
        identifier = data.title.hashCode().toLong()
    }

    override val layoutRes: Int get() = layoutId

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        // This is null when the media or its hash is missing, and the null URL is still passed to
        // the image request.
        val urlString: String? = data.media?.hash?.let {
            it.toMediaUrl()
        }

        ImageLoader.buildRequest(holder.context, urlString, "").apply {
            fit()
            into(holder.itemView.findViewById<android.widget.ImageView>(ResourceIds.img_social))
        }

    }

    override val type: Int get() = typeId

}
