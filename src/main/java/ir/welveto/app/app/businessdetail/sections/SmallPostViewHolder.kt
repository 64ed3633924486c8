/*
 * Fills a compact post tile with three things: the post's first image, a status colour strip, and
 * a corner badge for buyable posts. The badge shows either the discount percentage or the generic
 * buy text. The image and the badge are set in both branches of their checks, so a recycled tile
 * does not keep the previous post's picture or badge. Click handling is attached by the adapter,
 * not here.
 */
package ir.welveto.app.app.businessdetail.sections

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import androidx.core.view.ViewCompat
import com.squareup.picasso.RequestCreator
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyTriangleTextLayout
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JPost
import ir.welveto.app.models.discount
import ir.welveto.app.models.isBuyEnabled
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl

class SmallPostViewHolder(private val root: View) :
    RecyclerView.ViewHolder(root) {

    private val context: Context = root.context

    init {
        // Elevation is set once per holder: 5dp converted to pixels for this context.
        ViewCompat.setElevation(root.findViewById<RoundRectView>(R.id.small_post_container_roundView), 5.dpToPxInContext(context).toFloat())
    }

    fun bindPost(post: JPost) {
        // Only the first media item is shown. The image is cleared when there is none.
        if (post.media != null && post.media!!.isNotEmpty()) {
            val obj: ir.welveto.app.models.JMedia = post.media!![0]
            val hash = obj.hash
            val builder: RequestCreator =
                ImageLoader.buildRequest(context, hash?.toMediaUrl())
            // noFade turns off Picasso's fade-in, so the image appears at once when loaded.
            builder.noFade()
            builder.into(root.findViewById<ImageView>(R.id.image))
        } else {
            root.findViewById<ImageView>(R.id.image).setImageDrawable(null)
        }

        if (post.status != null) {
            // Any status other than the published or rejected ids, such as an unknown value, shows
            // the pending colour.
            val label = when (post.status) {
                JPost.STATUS_PUBLISHED.id -> JPost.STATUS_PUBLISHED
                JPost.STATUS_REJECTED.id -> JPost.STATUS_REJECTED
                else -> JPost.STATUS_PENDING
            }
            root.findViewById<FrameLayout>(R.id.label_view).setBackgroundColor(ContextCompat.getColor(context, label.color))
        }

        if (post.isBuyEnabled()) {
            root.findViewById<MyTriangleTextLayout>(R.id.img_buy_triangle).makeVisible()
        }
        else {
            root.findViewById<MyTriangleTextLayout>(R.id.img_buy_triangle).gone()
        }

        // The second pair's first value decides whether a discount is shown, and its second value
        // is cut to an Int. For example, 15.7 gives the text "%15".
        val discount = post.discount(post.price)
        if(discount.second.first) {
            root.findViewById<MyTriangleTextLayout>(R.id.img_buy_triangle).textView.text = "%${discount.second.second.toInt()}"
        }
        else {
            root.findViewById<MyTriangleTextLayout>(R.id.img_buy_triangle).textView.text = context.getDynamicString(R.string.post_msg_buy_badge)
        }
    }
}
