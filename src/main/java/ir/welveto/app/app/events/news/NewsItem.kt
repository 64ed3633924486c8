/*
 * Renders one JNews entry in the news list: an image, a headline, optional subtext, a relative
 * time in parentheses and seen or unseen styling. bindView picks one of two content sources. When
 * title and subtitle are both blank, it uses getNewsText, the comment text and getImageHash.
 * Otherwise it uses title, subtitle and the media hash. Every view is set in both visible and
 * hidden states so recycled rows carry nothing over. identifier is derived from the news id.
 */
package ir.welveto.app.app.events.news

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.EllipsisMode
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JNews
import ir.welveto.app.models.getImageHash
import ir.welveto.app.models.getNewsText
import ir.welveto.app.util.applyRtlMark
import ir.welveto.app.util.applyRtlMarkText
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum

class NewsItem(data: JNews) : DataItem<JNews>(data) {

    private val itemId = R.id.item_news
    private val layoutResId = R.layout.item_list_news

    init {
        // Derived from the id's hashCode, so two different ids can map to the same identifier.
        identifier = data.id.hashCode().toLong()
    }

    /**
     * Marks the whole string with the EllipsisMode.ELLIPSIS_AT_END object as a span.
     * SPAN_INCLUSIVE_EXCLUSIVE means text inserted at the start is also covered.
     */
    private fun ellipsize(text: String): CharSequence? {
        val sb = SpannableString(text)
        sb.setSpan(EllipsisMode.ELLIPSIS_AT_END, 0, sb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return sb
    }

    override val layoutRes: Int get() = layoutResId

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        /*Prerequisites*/
        super.bindView(holder, payloads)

        /*Main View*/
        val layout = holder.itemView

        /*Imaging*/
        val headline: String
        val text: String
        val imgUrl: String

        // For example, title=null with subtitle="" counts as blank and takes the generated-text
        // path; a non-blank title or subtitle takes the second path.
        if (data.title.isNullOrBlank() && data.subtitle.isNullOrBlank()) {
            headline = data.getNewsText(holder.context).applyRtlMarkText()
            text = data.comment?.text ?: ""
            val hash = data.getImageHash()
            if (hash != null) {
                // A missing hash and a null media URL both end up as "", and that empty URL is
                // still passed to ImageLoader.
                imgUrl = hash.toMediaUrl() ?: ""
            } else imgUrl = ""
        } else {
            headline = data.title ?: ""
            text = data.subtitle ?: ""
            val hash = data.media?.hash
            if (hash != null) {
                imgUrl = hash.toMediaUrl() ?: ""
            } else imgUrl = ""
        }
        // The image request is scaled to the target ImageView and center-cropped before loading
        // into img_merchant.
        val request = ImageLoader.buildRequest(holder.context, imgUrl)
        request.fit()
        request.centerCrop()
        request.into(layout.findViewById<ImageView>(ResourceIds.img_merchant))


        layout.findViewById<MyLightTextView>(ResourceIds.tv_news_text).text = headline
        // Stays "" when createdAt is null or formatting returns null, so the time label then reads
        // "()".
        var formattedDate = ""
        data.createdAt?.let { createdAt ->
            formattedDate =
                DateHelper.formatTimeDifference(createdAt, holder.context)?.toPersianNum().orEmpty()
        }
        var preText: CharSequence? = text
        // A trailing space is added to non-blank subtext before it is wrapped in the ellipsis
        // span.
        if (text.isNotBlank()) {
            preText = "$text "
        }
        // Blank subtext hides tv_sub_text entirely rather than showing an empty line, and
        // non-blank subtext makes it visible again.
        if (text.isNotBlank()) {
            val sb = SpannableStringBuilder()
            sb.append(ellipsize(preText?.toString().orEmpty()))
            layout.findViewById<MyTextView>(ResourceIds.tv_sub_text).text = sb.applyRtlMark()
            layout.findViewById<MyTextView>(ResourceIds.tv_sub_text).makeVisible()
        } else {
            layout.findViewById<MyTextView>(ResourceIds.tv_sub_text).gone()
        }
        layout.findViewById<MyLightTextView>(ResourceIds.tv_time_text).text = "($formattedDate)"
        // Seen items hide the unseen marker and use the secondary background; unseen items show
        // the marker on a different background.
        if (data.seen) {
            layout.findViewById<MyIconTextView>(ResourceIds.tv_ic_not_seen).gone()
            layout.findViewById<ConstraintLayout>(ResourceIds.cvg_news_item)
                    .setBackgroundColor(getColor(holder.context, R.color.fragment_background_secondary))
        } else {
            layout.findViewById<MyIconTextView>(ResourceIds.tv_ic_not_seen).makeVisible()
            layout.findViewById<ConstraintLayout>(ResourceIds.cvg_news_item)
                    .setBackgroundColor(getColor(holder.context, R.color.background_white_garyDark))
        }
    }

    override val type: Int get() = itemId
}
