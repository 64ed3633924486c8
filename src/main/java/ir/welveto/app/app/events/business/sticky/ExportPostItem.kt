/*
 * Wraps one JPost as a selectable grid item that shows the post's first media image, an optional
 * border and a checkbox mirroring its selected flag. createView keeps the sized layout, or when
 * sizedLayout is false hides the checkbox and gradient and makes the item wrap its width while
 * filling its parent's height. bindView runs on every bind, so the image, border and checkbox
 * always reflect the current item state.
 */
package ir.welveto.app.app.events.business.sticky

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JPost
import ir.welveto.app.util.gone
import ir.welveto.app.util.toMediaUrl

class ExportPostItem(data: JPost, private var sizedLayout: Boolean, private var showBorder: Boolean = false) :
    DataItem<JPost>(data) {
    /**
     * The list toggles this on click, but the checkbox only picks it up in bindView, so the item
     * must be rebound (for example with notifyItemChanged) before a change shows.
     */
    @JvmField var selected = false
    override val layoutRes: Int get() = layoutId

    override val type: Int get() = typeId

    private val layoutId: Int = R.layout.item_list_export_post
    private val typeId: Int = R.id.item_export_post

    init {
        // The identifier comes from the post id's hash code, so items built for the same post
        // share an identifier.
        identifier = data.id.hashCode().toLong()
    }

    override fun createView(ctx: Context, parent: ViewGroup?): View {
        val view = super.createView(ctx, parent)
        // Sized mode keeps the inflated layout as it is; only unsized mode changes visibility and
        // sizing.
        if (!sizedLayout)
            with(view) {
                gone(findViewById<AppCompatCheckBox>(ResourceIds.small_post_check_box))
                gone(findViewById<View>(ResourceIds.gradient_view))
                // These layout params are edited in place on the inflated view; no new params
                // object is set.
                val params = layoutParams
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                with(findViewById<ConstraintLayout>(ResourceIds.cvg_sub_export_post)) {
                    layoutParams.also {
                        it.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
                        it.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                    }
                }
            }

        return view
    }

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        val imageView = holder.itemView.findViewById<ImageView>(ResourceIds.image)
        // The placeholder is set first so a recycled view does not keep showing the previous
        // post's image while a load runs, or when nothing is loaded.
        imageView.setImageResource(R.drawable.img_bg_ph)
        data.media?.let {
            if (it.isNotEmpty()) {
                // Only the first media entry is used. A null list, an empty list or a null hash
                // leaves the placeholder in place.
                it[0].hash?.let { hash -> hash.toMediaUrl() }?.let { url ->
                    ImageLoader.buildRequest(holder.context, url, "?pt=m500", R.drawable.img_bg_ph)
                        .into(imageView)
                }
            }
        }
        with(holder.itemView) {
            findViewById<RoundRectView>(ResourceIds.cvg_export_post)
                .setBorderWidthDp(if (showBorder) 2.0f else 0.0f)
            findViewById<CheckBox>(ResourceIds.small_post_check_box).isChecked = selected
        }

    }
}
