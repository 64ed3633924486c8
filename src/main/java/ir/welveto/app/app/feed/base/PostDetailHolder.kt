/*
 * Holds a post row's root view and an Origin value, and offers helpers that fill in its info tag
 * badge, price line and like-count visibility. Price options come from AppConfigSharedPref through
 * Koin once, when the holder is built, and showPrice reuses them on every bind. showInfoTag and
 * showPrice hide their target first and show it only once there is content, so a reused holder
 * keeps no stale badge or price.
 */
package ir.welveto.app.app.feed.base

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.models.JInfoTag
import ir.welveto.app.models.JPost
import ir.welveto.app.models.isSelectedUserBusiness
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.priceOptionTitle
import ir.welveto.app.util.formatPrice
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toPersianNum

import org.koin.core.KoinComponent
import org.koin.core.get

import java.util.ArrayList

open class PostDetailHolder(private val view: View, private var origin: PostDetailHolder.Origin) :
    ClickViewHolder(view), KoinComponent {

    enum class Origin {
        MY_POSTS,
        OTHER_PAGES
    }

    /**
     * Read once at construction, so price option changes made after this holder is created are not
     * seen by showPrice.
     */
    private val priceOptions = get<AppConfigSharedPref>().priceOptions


    fun isBusinessSelected(post: JPost): Boolean {
        // A post without a business counts as not selected, so the result is false rather than
        // null.
        return post.business?.let { it.isSelectedUserBusiness(view.context) } ?: false
    }

    fun getOrigin(): Origin {
        return origin
    }

    fun getView(): View {
        return view
    }

    /**
     * Only the first tag is shown, and a null or empty list leaves the container hidden. The
     * container background must be a GradientDrawable, and both colors must be strings that
     * Color.parseColor accepts, such as #RRGGBB.
     */
    fun showInfoTag(infoTags: ArrayList<JInfoTag>?) {
        view.findViewById<LinearLayout>(ResourceIds.cvg_info_tag).gone()
        if (infoTags == null || infoTags.isEmpty()) return
        val tag = infoTags[0]
        view.findViewById<LinearLayout>(ResourceIds.cvg_info_tag).makeVisible()
        view.findViewById<MyIconTextView>(ResourceIds.tv_info_tag_icon).text = tag.iconChar
        view.findViewById<MyIconTextView>(ResourceIds.tv_info_tag_icon).setTextColor(Color.parseColor(tag.color))
        ((view.findViewById<LinearLayout>(ResourceIds.cvg_info_tag).background) as GradientDrawable).setColor(Color.parseColor(tag.backColor))
    }

    fun showPrice(post: JPost, textView: TextView) {
        textView.gone()
        val priceText = getDynamicString(context, R.string.msg_price)
        post.price?.toLong()?.let {
            // When the price is an option id, the matching option title is shown instead of a
            // number. If that title is blank, the text view stays hidden.
            if (post.isPriceId() && priceOptions.isNotEmpty()) {
                val priceText_ = post.priceOptionTitle(priceOptions)
                if (!priceText_.isBlank()) {
                    val ss = SpannableString("$priceText $priceText_")
                    val color = getColor(context, R.color.text_grayDark_grayLight)
                    // Only the label is tinted, from 0 to its length. With a 5-character label the
                    // span covers 0 to 5, and the space and value keep the default color.
                    ss.setSpan(
                        ForegroundColorSpan(color),
                        0,
                        priceText.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    textView.text = ss
                    textView.makeVisible()
                }
            } else {
                val price = formatPrice(it)
                    .toPersianNum()
                val priceCurrency =
                    priceText + " " + price + " " + getDynamicString(
                        context,
                        R.string.msg_currency
                    )
                val ss = SpannableString(priceCurrency)
                val color = getColor(context, R.color.text_grayDark_grayLight)
                ss.setSpan(
                    ForegroundColorSpan(color),
                    0,
                    priceText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                textView.text = ss
                textView.makeVisible()
            }
        }
    }

    /**
     * A null flag is treated as false and hides the view.
     */
    fun setVisible(view: TextView, visible: Boolean?) {
        if (visible == true) view.makeVisible()
        else view.gone()
    }

    /**
     * This only hides the like count. It never makes the count visible when the setting is on.
     */
    fun hideLikeCountIfDisabled() {
        if (!get<AppConfigSharedPref>().doDisplayLikeCount()) {
            view.findViewById<MyLightTextView>(ResourceIds.like_count_text).gone()
        }
    }
}
