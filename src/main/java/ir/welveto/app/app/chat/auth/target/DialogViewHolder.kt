/*
 * Fills one chat-list row for a JDialog inside a RecyclerView. bind stores the dialog and tap
 * callback, then runs the binders in a fixed order. bindBusiness first resets the shared views to
 * defaults and sets the avatar, unread badge, pin background, time and row click. bindMessage,
 * bindRequest and bindServiceMessage each return early unless lMsg, request or broadcast is set;
 * when more than one is set, the later binder overwrites title, subtitle and bottom text.
 * bindNotSupported runs last, so its subtitle and its no-op row click win over everything before
 * it.
 */
package ir.welveto.app.app.chat.auth.target

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyServiceIconTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.CustomTypefaceSpan
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JRequest
import ir.welveto.app.models.completeRegionString
import ir.welveto.app.util.applyRtlMarkText
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.parentRegionLabel
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum
import ir.welveto.app.util.updateRadius

class DialogViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Set only in bind; every private binder reads it, so none may run before bind.
     */
    private lateinit var dialog: JDialog
    private val context: Context = view.context
    /**
     * The row click lambda in bindBusiness reads this property when the click happens, so it
     * always calls the callback from the most recent bind.
     */
    lateinit var onTap: (JDialog) -> Unit

    fun bind(
        dialog: JDialog,
        onTap: (JDialog) -> Unit,
        onTapDelete: (JDialog) -> Unit,
        onTapPin: (JDialog) -> Unit
    ) {

        this.dialog = dialog
        this.onTap = onTap

        // Must run first because holders are recycled: it restores colors, visibilities, the badge
        // and the verified icon that the other binders change.
        bindBusiness()

        bindMessage()

        // Runs after bindMessage, so a dialog with both lMsg and request shows the request title,
        // subtitle and bottom text.
        bindRequest()

        bindServiceMessage()

        // Last, so the not-supported subtitle and the no-op click override whatever the earlier
        // binders set.
        bindNotSupported()

        // Listeners are replaced on each bind so they hold the current dialog and callbacks rather
        // than those of a recycled row.
        view.findViewById<MyIconTextView>(R.id.delete_text)
            .setOnTouchListener(DeleteTouchListener(onTapDelete, dialog))
        view.findViewById<MyIconTextView>(R.id.pin_text)
            .setOnTouchListener(PinTouchListener(onTapPin, dialog))
    }

    private fun bindServiceMessage() {
        // The orange subtitle color set below lasts until the next bind, when bindBusiness resets
        // it.
        val broadcast = dialog.broadcast ?: return
        bindTitle(dialog.getDisplayTitle(context))
        view.findViewById<MyLightTextView>(R.id.dialog_sub_title_text)
            .text = context.getDynamicString(R.string.chat_dialog_service_message)
                .fillPlaceholders(broadcast.service?.name)
        view.findViewById<MyLightTextView>(R.id.dialog_sub_title_text)
            .setTextColor(ContextCompat.getColor(context, R.color.text_orange))
        // Joins the parent region label and the region name with no separator; either part missing
        // becomes empty, and a null region gives an empty string.
        view.findViewById<MyMediumTextView>(R.id.dialog_bottom_text).text =
            (broadcast.region?.parentRegionLabel() ?: "") + (broadcast.region?.name ?: "")
        // Only this binder shows the megaphone; bindBusiness hides it again on the next bind.
        view.findViewById<FrameLayout>(R.id.mega_phone_container).visibility = View.VISIBLE
    }

    private fun bindNotSupported() {
        // For unsupported dialogs the row click is swapped for a no-op, so onTap never fires; the
        // delete and pin listeners are still attached afterwards in bind.
        if (dialog.isSupported()) return
        view.findViewById<MyLightTextView>(R.id.dialog_sub_title_text)
            .setText(context.getDynamicString(R.string.chat_message_not_supported))
        view.findViewById<ConstraintLayout>(R.id.primary_layout_container)
            .setOnClickListener(NoOpClickListener)
    }

    /**
     * Stateless singleton shared by all holders.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            /*Do Nothing*/
        }
    }

    private fun bindRequest() {
        if (dialog.request == null) return
        bindTitle(dialog.getDisplayTitle(context))
        val status = dialog.request?.status
        val subTitle = view.findViewById<MyLightTextView>(R.id.dialog_sub_title_text)
        // Three cases: rejected shows the rejected text; otherwise a positive response count shows
        // the count; otherwise it shows the sent-success text.
        if (status != JRequest.STATUS_REJECTED) {
            // The elvis binds before the comparison, so a null count is treated as 0. With
            // responseCount 3, the subtitle is "3", a space and the string, converted by
            // toPersianNum.
            if (dialog.request?.responseCount ?: 0 > 0) {
                subTitle.text = (dialog.request?.responseCount ?: 0).toString()
                    .plus(" ")
                    .plus(context.getDynamicString(R.string.register_business_title))
                    .toPersianNum()
            } else
                subTitle.text =
                    context.getDynamicString(R.string.chat_dialog_request_sent_success)

        } else subTitle.text = context.getDynamicString(R.string.chat_dialog_request_rejected)

        view.findViewById<MyMediumTextView>(R.id.dialog_bottom_text).text =
            (dialog.request?.region?.parentRegionLabel() ?: "") + (dialog.request?.region?.name ?: "")


        // Request rows show a service glyph in place of the avatar image; bindBusiness reverses
        // both visibilities.
        view.findViewById<ImageView>(R.id.business_avatar_imageView).visibility = View.INVISIBLE
        view.findViewById<MyServiceIconTextView>(R.id.business_icon_text)
            .visibility = View.VISIBLE


        // Falls back to the default service glyph when the service, or its ic, is null or blank.
        view.findViewById<MyServiceIconTextView>(R.id.business_icon_text).text =
            if (!dialog.request?.service?.ic.isNullOrBlank()) {
                dialog.request?.service?.ic
            } else {
                context.getDynamicString(R.string.icon_service_default)
            }

        // bindBusiness sets this back to white on the next bind.
        view.findViewById<FrameLayout>(R.id.square_avatar)
            .setBackgroundColor(ContextCompat.getColor(context, R.color.background_orange))
    }

    private fun bindMessage() {
        if (dialog.lMsg == null) return
        // Visible if either the second business or the second bot is verified; a null flag counts
        // as not verified.
        view.findViewById<MyIconTextView>(R.id.tv_ic_business_verified)
            .visibility =
            if (dialog.secondBusiness?.isVerified == true || dialog.secondBot?.isVerified == true) {
                View.VISIBLE
            } else {
                View.GONE
            }

        bindTitle(dialog.getDisplayTitle(context))

        // Text and post messages show their text, the four media types show an icon plus a label,
        // and any other type shows "...".
        view.findViewById<MyLightTextView>(R.id.dialog_sub_title_text).text =
            when (dialog.lMsg?.type) {
                JMessage.TYPE_TEXT, JMessage.TYPE_POST -> {
                    dialog.lMsg?.text
                }
                JMessage.TYPE_IMAGE -> {
                    buildIconMessage(
                        R.string.icon_picture,
                        context.getDynamicString(R.string.chat_dialog_msg_picture)
                    )
                }
                JMessage.TYPE_FILE -> {
                    buildIconMessage(
                        R.string.icon_file,
                        context.getDynamicString(R.string.chat_dialog_msg_file)
                    )
                }
                JMessage.TYPE_VOICE -> {
                    buildIconMessage(
                        R.string.icon_microphone,
                        context.getDynamicString(R.string.chat_dialog_msg_voice)
                    )
                }
                JMessage.TYPE_LOCATION -> {
                    buildIconMessage(
                        R.string.icon_location,
                        context.getDynamicString(R.string.chat_dialog_msg_location)
                    )
                }
                else -> {
                    "..."
                }
            }

        // Null when there is no secondBusiness, which leaves the bottom text empty.
        view.findViewById<MyMediumTextView>(R.id.dialog_bottom_text).text =
            dialog.secondBusiness?.completeRegionString()

        // Overrides the type-based subtitle above whenever isSupported is false or null.
        if (dialog.lMsg?.isSupported() != true) {
            view.findViewById<MyLightTextView>(R.id.dialog_sub_title_text)
                .setText(context.getDynamicString(R.string.chat_message_not_supported))
        }
    }

    /**
     * Builds "icon message" and marks it with applyRtlMarkText. The icon-font span covers only
     * index 1, whereas bindTitle uses index 0, so it depends on that marking and on the icon
     * string being a single character.
     */
    private fun buildIconMessage(iconResId: Int, msg: String): SpannableString {
        val text = SpannableString(
            "${context.getDynamicString(iconResId)} $msg".applyRtlMarkText()
        )
        text.setSpan(
            CustomTypefaceSpan(FontCache.loadIcon(context)),
            1,
            2,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return text
    }

    private fun bindBusiness() {
        // A placeholder title; the message, request and service binders replace it with
        // getDisplayTitle.
        bindTitle(dialog.title)
        view.findViewById<MyIconTextView>(R.id.tv_ic_business_verified).gone()
        view.findViewById<MyLightTextView>(R.id.dialog_sub_title_text).text = ""
        view.findViewById<MyLightTextView>(R.id.dialog_sub_title_text)
            .setTextColor(ContextCompat.getColor(context, R.color.text_grayDark_grayLight))
        view.findViewById<MyMediumTextView>(R.id.dialog_bottom_text).text = ""
        view.findViewById<MyMediumTextView>(R.id.dialog_bottom_text)
            .setTextColor(ContextCompat.getColor(context, R.color.text_grayDark_grayLight))
        // Loads the avatar from the hash's media URL with the "?pt=m500" suffix, showing the
        // placeholder drawable while it loads.
        ImageLoader
            .buildRequest(
                context,
                dialog.avatar?.hash?.toMediaUrl(),
                "?pt=m500",
                R.drawable.img_business_avatar_ph
            )
            .into(view.findViewById<ImageView>(R.id.business_avatar_imageView))
        view.findViewById<ImageView>(R.id.business_avatar_imageView).visibility = View.VISIBLE
        view.findViewById<MyServiceIconTextView>(R.id.business_icon_text).visibility = View.INVISIBLE

        view.findViewById<FrameLayout>(R.id.square_avatar)
            .setBackgroundColor(ContextCompat.getColor(context, R.color.background_white))
        view.findViewById<FrameLayout>(R.id.mega_phone_container).visibility = View.GONE

        // Default row click; bindNotSupported may replace it with the no-op listener.
        view.findViewById<ConstraintLayout>(R.id.primary_layout_container)
            .setOnClickListener {
                onTap(dialog)
            }

        // A null news count becomes -1, so the badge shows only for positive counts; 5 shows as
        // "5" in Persian digits.
        if (dialog.news ?: -1 > 0) {
            view.findViewById<RoundRectView>(R.id.number_badge_container)
                .visibility = View.VISIBLE
            view.findViewById<MyLightTextView>(R.id.number_badge_text)
                .setText(dialog.news.toString().toPersianNum())

        } else view.findViewById<RoundRectView>(R.id.number_badge_container)
            .visibility = View.GONE

        // Pinned rows get the gray background. It is applied to both the content and the swipe
        // layout so they stay the same color while swiping.
        val bgColor =
            if (dialog.isPinned)
                getColor(context, R.color.background_grayLight_grayDark)
            else
                getColor(context, R.color.background_white_black)

        view.findViewById<ConstraintLayout>(R.id.primary_layout_container)
            .setBackgroundColor(bgColor)
        view.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout)
            .setBackgroundColor(bgColor)


        // let yields null when lastAt is null, which clears any time left from a recycled row.
        view.findViewById<MyTextView>(R.id.time_text)
            .text = dialog.lastAt?.let {
            DateHelper.formatTimeDifference(it, context)
        }

        // useDimen is false only when secondBusiness exists and isProv is exactly false; a null
        // business or a null flag both give true.
        view.findViewById<RoundRectView>(R.id.square_avatar_container).updateRadius(
            useDimen = dialog.secondBusiness?.isProv != false
        )
    }

    /**
     * Pinned rows prefix the pin glyph and apply the icon font to index 0 only; other rows show
     * the title unchanged.
     */
    private fun bindTitle(title: String?) {
        if (dialog.isPinned) {
            val text = SpannableString(
                "${context.getDynamicString(R.string.icon_pin)} $title"
            )
            text.setSpan(
                CustomTypefaceSpan("sans-serif", FontCache.loadIcon(context)),
                0,
                1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            view.findViewById<MyTextView>(R.id.dialog_title_text).text = text
        } else
            view.findViewById<MyTextView>(R.id.dialog_title_text).text = title
    }

    private class PinTouchListener(
        val onTap: (JDialog) -> Unit,
        private val dialog: JDialog
    ) :
        View.OnTouchListener {
        /**
         * Calls onTap for every MotionEvent without checking its action, and returns false so the
         * touch is not consumed.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            onTap(dialog)
            return false
        }
    }

    private class DeleteTouchListener(
        val onTap: (JDialog) -> Unit,
        private val dialog: JDialog
    ) :
        View.OnTouchListener {
        /**
         * Same behavior as PinTouchListener, with the delete callback.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            onTap(dialog)
            return false
        }
    }
}
