/*
 * Fills one post card from a JPost: image, heading, description, region, relative time, call and
 * direct icons, price block, tags, verified badge, buy triangle and click action. Because the
 * holder is reused for other posts, the icons and price views are set to shown or hidden on every
 * bind, never only in one case. The discounted and plain price branches undo each other's
 * strike-through, base price and triangle text.
 */
package ir.welveto.app.app.feed.home

import android.graphics.Paint
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyBoldTextView
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.components.widgets.MyTriangleTextLayout
import ir.welveto.app.app.feed.base.PostDetailHolder
import ir.welveto.app.app.feed.base.PostDetailHolder.Origin
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JPost
import ir.welveto.app.models.discount
import ir.welveto.app.models.isBuyEnabled
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible

class PostViewHolder(private val view: View, origin: Origin = Origin.OTHER_PAGES) :
    PostDetailHolder(view,origin) {
    fun bindPost(
        post: JPost,
        hideDirect: Boolean,
        onItemClicked: ((String, String?) -> Unit)?
    ) {

        // Only the first media item is loaded. With null or empty media the image view is
        // cleared.
        if (!post.processedMedia.isNullOrEmpty()) {
            val item = post.processedMedia!![0]
            ImageLoader.buildRequest(
                context, item.redirectLink, item.imageQuality, null, shimmer = true
            ).into(itemView.findViewById<AppCompatImageView>(ResourceIds.img_post))

        } else {
            itemView.findViewById<AppCompatImageView>(ResourceIds.img_post).setImageDrawable(null)
        }

        // posts of type 1 show the business name instead of the title
        if (post.type == 1) {
            itemView.findViewById<MyBoldTextView>(ResourceIds.tv_business_name).text =
                post.business?.name
        } else {
            itemView.findViewById<MyBoldTextView>(ResourceIds.tv_business_name).text =
                post.title
        }

        itemView.findViewById<MyMediumTextView>(ResourceIds.tv_post_description).text =
            post.getProcessedTextOrText()
        itemView.findViewById<MyMediumTextView>(ResourceIds.merchant_region_text).text =
            post.regionName
        // A null postAt leaves the time text null, so no time is shown.
        itemView.findViewById<MyMediumTextView>(ResourceIds.post_time_text).text =
            post.postAt?.let { DateHelper.formatTimeDifference(it, context) }

        val callIcon = itemView.findViewById<MyIconTextView>(ResourceIds.ic_post_call)

        // The call icon shows only when isBusinessSelected is false and hasNumber is exactly true;
        // a null business or null hasNumber hides it.
        if (isBusinessSelected(post) || post.business?.hasNumber != true) {
            callIcon.gone()
        } else {
            callIcon.makeVisible()
        }

        val directIcon = itemView.findViewById<MyIconTextView>(ResourceIds.ic_post_direct)
        if (hideDirect) {
            directIcon.gone()
        } else {
            directIcon.makeVisible()
        }

        // As used here, the triple's first value says whether a discount applies, its second is
        // the percent shown in the triangle and its third is the base price shown with currency.
        val (_, discountTriple) = post.discount(post.price)
        if (discountTriple.first) {
            val priceTextView: MyTextView = view.findViewById(ResourceIds.tv_price)
            priceTextView.text = post.price?.toString()?.addCurrency(context)
            // OR-ing the flag keeps the view's other paint flags intact.
            priceTextView.paintFlags = priceTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            view.findViewById<MyTextView>(ResourceIds.tv_base_price).makeVisible()
            view.findViewById<MyTextView>(ResourceIds.txt_msg_price).makeVisible()
            val triangle: MyTriangleTextLayout = view.findViewById(ResourceIds.img_buy_triangle)
            // The percent sign is put in front of the value, so a second value of 20 gives "%20".
            val discount = "%" + discountTriple.second
            triangle.textView.text = discount
            val baseTextView: MyTextView = view.findViewById(ResourceIds.tv_base_price)
            baseTextView.text = discountTriple.third.toString().addCurrency(context)
        } else {
            val priceTextView = view.findViewById<MyTextView>(ResourceIds.tv_price)
            showPrice(post, priceTextView)

            // This clears a strike-through left by an earlier discounted bind.
            priceTextView.paintFlags = priceTextView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            // Empties the triangle text from an earlier discounted bind; whether the triangle
            // itself shows is decided below by isBuyEnabled, so it can stay visible with no text.
            view.findViewById<MyTriangleTextLayout>(ResourceIds.img_buy_triangle).textView.text = ""

            view.findViewById<MyTextView>(ResourceIds.tv_base_price).gone()
            view.findViewById<MyTextView>(ResourceIds.txt_msg_price).gone()
        }

        showInfoTag(post.tags)
        setVisible(view.findViewById<MyIconTextView>(ResourceIds.tv_ic_business_verified), post.business?.isVerified)

        // Runs after the price block, so buy availability alone decides the triangle's visibility.
        view.findViewById<MyTriangleTextLayout>(ResourceIds.img_buy_triangle).let {
            if (post.isBuyEnabled()) it.makeVisible()
            else it.gone()
        }

        // The listener is replaced on each bind, so a tap reports the post currently bound, and
        // nothing is called when onItemClicked is null.
        view.setOnClickListener {
            // post.id must be non-null here; otherwise the click throws.
            onItemClicked?.invoke(post.id!!, post.business?.id)
        }
    }


}
