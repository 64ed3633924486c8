/*
 * Binds a chat row for a sent message that shares a post, showing its time, text, seen status and
 * a preview card of the post. bindSentPost first stores the message, last-seen date and id in the
 * base holder's fields, then calls the inherited bindSeenIcon and attachLongClickListener. The
 * preview takes one of two branches, depending on whether the shared post is present.
 */
package ir.welveto.app.app.chat

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl
import java.util.Date

class SentPostViewHolder(
    view: View, adapter: VoiceMessageAdapter,
    popupItemClickListener: MessageMenuListener
) : MessageStatusViewHolder(view, popupItemClickListener) {
    fun bindSentPost(
        message: JMessage,
        onClickListener: () -> Unit,
        showDate: Boolean,
        position: Int,
        lastSeenDate: Date?
    ) {
        // These fields are set before bindSeenIcon and attachLongClickListener run below. A null
        // message id is stored as an empty string.
        this.message = message
        this.lastSeenDate = lastSeenDate
        this.messageId = message.id ?: ""
        // A null createdAt sets the text to null, so a recycled row does not keep the previous
        // message's time.
        itemView.findViewById<MyTextView>(ResourceIds.tv_msg_sent_post_time).text =
            message.createdAt?.let { DateHelper.formatTime(it) }
        itemView.findViewById<MyTextView>(ResourceIds.tv_msg_sent_post_time)
            .setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_grayDark_grayLight))
        itemView.findViewById<MyLightTextView>(ResourceIds.tv_msg_sent_post_text).text =
            message.text
        val messageStatus = itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_message_seen_sent_post)
        bindSeenIcon(messageStatus)
        // Both branches set the preview text, image, arrow visibility and card click listener, so
        // a recycled row never shows the previous message's preview or click behaviour.
        if (message.post != null) {
            itemView.findViewById<MyLightTextView>(ResourceIds.tv_msg_sent_post_post_text).setText(message.post?.text?:"")
            message.post?.media.orEmpty().let {
                // Only the first media item is loaded. An empty list clears the image.
                if (it.isNotEmpty()) {
                    // If the first media item has no hash, the request gets a null URL.
                    ImageLoader.buildRequest(
                        itemView.getContext(),
                        it[0].hash?.toMediaUrl()
                    ).into(itemView.findViewById(ResourceIds.img_msg_sent_post) as ImageView)
                } else {
                    ImageLoader.buildRequest(
                        itemView.getContext(),
                        "",
                        isThumbnail = true
                    ).into(itemView.findViewById(ResourceIds.img_msg_sent_post) as ImageView)
                }
            }

            itemView.findViewById<RelativeLayout>(ResourceIds.cvg_post_msg_sent_post).setOnClickListener { onClickListener() }
            itemView.findViewById<MyIconTextView>(ResourceIds.tv_msg_sent_post_arrow_ic).makeVisible()
        } else {
            // A missing post shows an unavailable notice and a thumbnail placeholder. It also
            // hides the arrow and removes the card listener, so tapping the card does nothing.
            itemView.findViewById<MyLightTextView>(ResourceIds.tv_msg_sent_post_post_text).setText(
                itemView.context
                    .getDynamicString(R.string.chat_message_error_post_unavailable)
            )
            ImageLoader.buildRequest(
                itemView.getContext(),
                "",
                isThumbnail = true
            ).into(itemView.findViewById(ResourceIds.img_msg_sent_post) as ImageView)
            itemView.findViewById<MyIconTextView>(ResourceIds.tv_msg_sent_post_arrow_ic).gone()
            itemView.findViewById<RelativeLayout>(ResourceIds.cvg_post_msg_sent_post).setOnClickListener(null)
        }
        // Runs after either branch, so the long-click menu is attached to the whole bubble whether
        // or not the post exists.
        attachLongClickListener(itemView.findViewById<LinearLayout>(ResourceIds.cvg_msg_sent_post))
    }
}
