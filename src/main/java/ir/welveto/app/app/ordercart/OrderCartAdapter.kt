/*
 * Binds one JOrder into a list card showing the order id, total item count, seller name, delivery
 * title, date and seller verification. It also shows a row of product thumbnails. bindView
 * collects the first media of each order item, sets the overflow counter from how many there are,
 * and passes them to loadOrderImages. loadOrderImages clears the row and builds up to three
 * rounded, center-cropped thumbnails loaded through Picasso. Views are looked up by id on every
 * bind, so each call resets the visibility state of a recycled card.
 */
package ir.welveto.app.app.ordercart

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JMedia
import ir.welveto.app.models.user.JOrder
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.pxToDp
import ir.welveto.app.util.setVerifiedIcon
import ir.welveto.app.util.toMediaUrl

class OrderCartAdapter(data: JOrder) : DataItem<JOrder>(data) {
    /**
     * This value in dp is applied to all four corners of each thumbnail frame.
     */
    private val cornerRadiusDp = 5f
    override val layoutRes: Int get() {
        return R.layout.item_order_cart
    }

    override val type: Int = R.id.item_payment_order

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.itemView.findViewById<MyTextView>(ResourceIds.txt_order).text = data.idc
        // The total is the sum of each item's count, not the number of items. Items with counts 2
        // and 3 show "5".
        var itemCount = 0
        data.items.forEach {
            itemCount += it.count
        }
        holder.itemView.findViewById<MyTextView>(ResourceIds.txt_order_count).text = itemCount.toString()
        holder.itemView.findViewById<MyTextView>(ResourceIds.txt_business).text = data.seller.name
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_order_status).text = data.deliveryTitle
        // When generateDateString returns null, the date view is not touched.
        data.generateDateString(holder.context)?.let {
            holder.itemView.findViewById<MyTextView>(ResourceIds.tv_order_date).text = it
        }
        // Each item contributes the first media of its post. An item with null postInfo or media,
        // or an empty media list, contributes nothing.
        val orderImages = arrayListOf<JMedia>()
        data.items.forEach {
            it.getPostInfo()?.media?.firstOrNull()?.let { media -> orderImages.add(media) }
        }

        // The text is always set to size minus 3, but it is only shown when there are more than
        // three images. With 5 images the counter reads 2; with 2 images it would read -1 but
        // stays hidden.
        holder.itemView.findViewById<MyTextView>(ResourceIds.txt_image_count).text = (orderImages.size-3).toString()
        if (orderImages.size > 3) {
            holder.itemView.findViewById<MyTextView>(ResourceIds.txt_image_count).makeVisible()
            holder.itemView.findViewById<MyTextView>(ResourceIds.txt_plus_count).makeVisible()
        } else {
            holder.itemView.findViewById<MyTextView>(ResourceIds.txt_image_count).gone()
            holder.itemView.findViewById<MyTextView>(ResourceIds.txt_plus_count).gone()
        }
        loadOrderImages(holder.context, holder.itemView.findViewById<LinearLayoutCompat>(ResourceIds.rv_order_image), orderImages)
        // The comparison with true treats a null isVerified as not verified.
        if (data.seller.isVerified == true) {
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_business).setVerifiedIcon(holder.context)
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_business).makeVisible()
        } else {
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_business).gone()
        }
    }

    /**
     * Clearing first keeps a rebound card from piling up thumbnails from an earlier order. At most
     * the first three images are added, in item order.
     */
    private fun loadOrderImages(context: Context, linearLayoutCompat: LinearLayoutCompat, images: List<JMedia>) {
        linearLayoutCompat.removeAllViews()
        images.take(3)
            .forEach {
                val roundRectView = RoundRectView(context)
                //setup roundRectView
                roundRectView.setBottomLeftRadiusDp(cornerRadiusDp)
                roundRectView.setBottomRightRadiusDp(cornerRadiusDp)
                roundRectView.setTopLeftRadiusDp(cornerRadiusDp)
                roundRectView.setTopRightRadiusDp(cornerRadiusDp)
                roundRectView.setPadding(5.pxToDp(), 5.pxToDp(), 5.pxToDp(), 5.pxToDp())

                val imageView = ImageView(context)
                // Each image is fixed at 50 dp square, converted to pixels, and CENTER_CROP fills
                // that square.
                imageView.layoutParams = LinearLayout.LayoutParams(50.dpToPx(), 50.dpToPx())
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                // The image URL is built from the media hash with toMediaUrl.
                ImageLoader.getPicasso(context).load(it.hash?.toMediaUrl()).into(imageView)
                roundRectView.addView(imageView)

                linearLayoutCompat.addView(roundRectView)
            }


    }

}
