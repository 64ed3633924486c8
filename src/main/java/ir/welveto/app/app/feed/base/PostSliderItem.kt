/*
 * Adapts a JPost into a slider card in a recycler list: it loads the first media image, shows the
 * region name and price, and drives a triangle badge. The badge is visible only when buying is
 * enabled, but its text is always set from the discount result: the off percent when a discount
 * applies, otherwise the buy label. The identifier comes from the post id's hash, so the same post
 * keeps the same identifier across rebinds.
 */
package ir.welveto.app.app.feed.base

import android.annotation.SuppressLint
import android.widget.ImageView

import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyTriangleTextLayout
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JPost
import ir.welveto.app.models.discount
import ir.welveto.app.models.isBuyEnabled
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl

class PostSliderItem(
    data: JPost, isFeed: Boolean
) : DataItem<JPost>(data) {

    override val layoutRes: Int = R.layout.item_list_post_slider_post
    override val type: Int = R.id.item_post_slider_post

    init {
        identifier = data.id.hashCode().toLong()
    }

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        // Only the first media item is loaded. It is requested with the ?pt=m500 suffix and
        // center-cropped to fit the image view, and nothing loads when media is null.
        data.media?.get(0)?.let {
            ImageLoader
                .buildRequest(
                    holder.context,
                    it.hash?.toMediaUrl(),
                    "?pt=m500"
                )
                .fit()
                .centerCrop()
                .into(holder.itemView.findViewById<ImageView>(ResourceIds.img_post))
        }

        holder.itemView.findViewById<MyLightTextView>(ResourceIds.tv_location).text = data.regionName

        if (data.isBuyEnabled()) holder.itemView.findViewById<MyTriangleTextLayout>(ResourceIds.img_buy_triangle)
            .makeVisible()
        else holder.itemView.findViewById<MyTriangleTextLayout>(ResourceIds.img_buy_triangle).gone()


        // second holds the discount flag, the off percent and the final price
        val priceInfo = data.discount(data.price)
        // The final price is cut by toLong before the currency is added, so a fractional value
        // such as 150000.7 shows as 150000.
        holder.itemView.findViewById<MyMediumTextView>(ResourceIds.tv_price)
            .text = priceInfo.second.third.toLong().toString().addCurrency(holder.context)
        // When a discount applies, the badge shows the percent as a whole number, so 20.0 becomes
        // %20.
        if (priceInfo.second.first) {
            holder.itemView.findViewById<MyTriangleTextLayout>(ResourceIds.img_buy_triangle).textView.text =
                "%" + priceInfo.second.second.toInt()
        } else {
            holder.itemView.findViewById<MyTriangleTextLayout>(ResourceIds.img_buy_triangle).textView.text =
                getDynamicString(holder.context,R.string.post_msg_buy_badge)
        }
    }
}
