/*
 * Turns one JSell record into a row of the item_list_sell layout: the DataItem base holds the
 * record, and bindView fills each text view and the thumbnail strip on every bind. The reference
 * id and destination city are built as SpannableStrings whose value part is tinted. bottomTexts
 * picks a title and text pair from the selectedType code and the record's own type. bindItemPhotos
 * rebuilds the thumbnail row from scratch each time, while bindView separately counts all media to
 * show how many lie beyond three. The identifier comes from the hash of the record id and is set
 * once at construction.
 */
package ir.welveto.app.app.mysells

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.LinearLayout
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.formatTime
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.helpers.toDynamicCalendarDate
import ir.welveto.app.models.user.JSell
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl

class SellListItem(data: JSell, private var selectedType: String) :
    DataItem<JSell>(
        data
    ) {

    /**
     * layoutId and viewId are fixed resource ids that layoutRes and type hand back to the list.
     */
    private val layoutId = R.layout.item_list_sell
    private val viewId = R.id.item_sell

    init {
        // Derived from the record id, so two items built from records with the same id share an
        // identifier. It is set once and is not recomputed if data changes.
        identifier = data.id.hashCode().toLong()
    }

    /**
     * Joins the label and the value with one space, then tints from the label's end to the
     * string's end, so both the space and the value get the color. Example: a 4-character label
     * and idc "123" give an 8-character string, with the span covering indexes 4 to 8.
     */
    private fun referenceIdText(context: Context, idc: String): SpannableString {
        val referenceText = getDynamicString(context, R.string.my_sell_msg_reference_id)
        val referenceSpannableString = SpannableString("$referenceText $idc")

        referenceSpannableString.setSpan(
            ForegroundColorSpan(getColor(context, R.color.text_grayDark_grayLight)),
            referenceText.length,
            referenceSpannableString.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        return referenceSpannableString
    }

    /**
     * Built the same way as referenceIdText. An empty name still leaves the label plus a trailing
     * space.
     */
    private fun sendToText(context: Context, name: String): SpannableString {
        val sendToText = getDynamicString(context, R.string.my_sell_msg_send_to)
        val sendToSpannableString = SpannableString("$sendToText $name")

        sendToSpannableString.setSpan(
            ForegroundColorSpan(getColor(context, R.color.text_grayDark_grayLight)),
            sendToText.length,
            sendToSpannableString.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        return sendToSpannableString
    }

    /**
     * Codes "0" to "4" each pick a string resource title and a value from a different field, and
     * any other code yields two empty strings. Every missing nullable field becomes empty text
     * rather than null.
     */
    private fun bottomTexts(context: Context, item: JSell): Pair<String, String> {
        return when (selectedType) {
            "0" -> {
                // For records of type 3, the title switches to the personal-site wording and the
                // text is left empty, whatever expireAt holds.
                val title =
                    if (item.type == 3) getDynamicString(
                        context,
                        R.string.my_sell_msg_order_from_personal_site
                    ) else getDynamicString(context, R.string.my_sell_msg_order_valid_until)
                val text =
                    if (item.type == 3) "" else item.expireAt?.let { "${it.formatTime()} ${it.toDynamicCalendarDate(
                        context
                    )?.monthName ?: ""}" } ?: ""

                title to text
            }
            "1" -> {
                // Unlike code "0", type 3 only changes the title here; the text still comes from
                // deliveryExpireAt.
                val title =
                    if (item.type == 3) getDynamicString(
                        context,
                        R.string.my_sell_msg_send_until_from_personal_site
                    ) else getDynamicString(
                        context,
                        R.string.my_sell_msg_send_until
                    )
                val text =
                    item.deliveryExpireAt?.let { "${it.formatTime()} ${it.toDynamicCalendarDate(
                        context
                    )?.monthName ?: ""}" } ?: ""

                title to text
            }
            "2" -> {
                val title = getDynamicString(context, R.string.my_sell_msg_sent_type)
                val text = item.sentType?.title ?: ""

                title to text
            }
            "3" -> {
                val title = getDynamicString(context, R.string.my_sell_msg_delivery_date)
                // Only the month name of date is shown, with no time part.
                val text = item.date?.toDynamicCalendarDate(context)?.monthName ?: ""

                title to text
            }
            "4" -> {
                val title = getDynamicString(context, R.string.my_sell_msg_reject_reason)
                val text = item.review?.reject?.title ?: ""

                title to text
            }
            else -> {
                "" to ""
            }
        }

    }

    /**
     * Called on every bind, so the old children must be removed first, or a recycled row would
     * keep adding thumbnails. At most three items are drawn, with a divider before every thumbnail
     * but the first, so three items give five children: thumb, divider, thumb, divider, thumb.
     */
    private fun bindItemPhotos(context: Context, linearLayout: LinearLayout, item: JSell) {
        linearLayout.removeAllViews()
        item.items.take(3).forEachIndexed { index, product ->

            if (index > 0) {
                // add divider
                val divider = android.view.View(context)
                divider.layoutParams =
                    android.widget.LinearLayout.LayoutParams(1.dpToPx(), android.widget.LinearLayout.LayoutParams.MATCH_PARENT)
                        .apply {
                            leftMargin = 5.dpToPx()
                            rightMargin = 5.dpToPx()
                        }
                divider.setPaddingRelative(0, 5.dpToPx(), 0, 5.dpToPx())
                divider.setBackgroundColor(getColor(context, R.color.line_grayLight_grayDark))
                linearLayout.addView(divider)
            }

            // Each thumbnail is a 40 dp square with 5 dp rounded corners, and the image fills it
            // with center cropping.
            val cardLayout = io.github.florent37.shapeofview.shapes.RoundRectView(context).apply {
                bottomLeftRadiusDp = 5f
                bottomRightRadiusDp = 5f
                topLeftRadiusDp = 5f
                topRightRadiusDp = 5f
                layoutParams = android.widget.LinearLayout.LayoutParams(40.dpToPx(), 40.dpToPx())
            }

            val imageView = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }

            // Only the first media entry of each item is loaded. The chain uses safe calls, so a
            // missing post info, media list or hash passes a null URL to load.
            ImageLoader.getPicasso(context).load(product.getPostInfo()?.media?.firstOrNull()?.hash?.toMediaUrl())
                .into(imageView)

            cardLayout.addView(imageView)
            linearLayout.addView(cardLayout)
        }
    }

    override val layoutRes get() = layoutId

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        // Every text is set on every bind, empty strings included, so no value from a previously
        // bound record stays on a recycled row.
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_reference_id).text =
            referenceIdText(holder.context, data.idc)

        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_date).text =
            data.finalizedAt?.toDynamicCalendarDate(
                holder.context
            )?.monthName ?: ""

        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_send_to).text =
            sendToText(holder.context, data.city?.name ?: "")

        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_price).text =
            data.totalPrice.toString().addCurrency(holder.context)

        val (bottomTitle, text) = bottomTexts(holder.context, data)
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_bottom_title).text = bottomTitle
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_bottom_text).text = text


        // Counts all media of all items rather than the items themselves, while the strip shows
        // one image per item for up to three items. Example: two items with 2 and 3 media give 5,
        // so the count views show 2.
        val postCount = data.items.sumBy { it.getPostInfo()?.media?.size ?: 0 }
        if (postCount > 3) {
            holder.itemView.findViewById<MyTextView>(ResourceIds.txt_image_count).text =
                (postCount - 3).toString()

            // The plus sign and the number are always shown or hidden together.
            holder.itemView.findViewById<MyTextView>(ResourceIds.txt_plus_count).makeVisible()
            holder.itemView.findViewById<MyTextView>(ResourceIds.txt_image_count).makeVisible()
        } else {
            holder.itemView.findViewById<MyTextView>(ResourceIds.txt_plus_count).gone()
            holder.itemView.findViewById<MyTextView>(ResourceIds.txt_image_count).gone()
        }

        holder.itemView.findViewById<LinearLayout>(ResourceIds.cvg_items_photo)
            .also { linearLayout ->
                bindItemPhotos(holder.context, linearLayout, data)
            }

    }

    /**
     * The view type is the row's view id, which is the same for every SellListItem.
     */
    override val type get() = viewId
}
