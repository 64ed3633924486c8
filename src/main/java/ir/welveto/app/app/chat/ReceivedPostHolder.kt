package ir.welveto.app.app.chat

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl

/**
 * ReceivedPostHolder - ViewHolder for a post preview received in chat.
 *
 * Displays the linked post preview with:
 * - Post thumbnail image (first media hash)
 * - Post text content (or "Post unavailable" fallback)
 * - Arrow icon indicating the tappable post
 * - Message time and text
 *
 * Post data is nested in JMessage.post:
 * - JPost.text: Post content (empty string when missing)
 * - JPost.media: first item's hash for image loading
 * - JMedia.hash: Resolved to full URL via toMediaUrl()
 *
 * Conditional rendering:
 * - Post exists: Show thumbnail, text, and arrow (tappable)
 * - Post null: Show "Post unavailable" text, empty image, hide arrow
 */
class ReceivedPostHolder(
    view: View,
    adapter: VoiceMessageAdapter,
    popupItemClickListener: MessageMenuListener,
) : BaseMessageHolder(view, popupItemClickListener) {
    // Root view of this holder
    private val rootView: View = view

    /**
     * Binds the post preview to the ViewHolder.
     *
     * Extracts post data from message, loads first media image, displays text content,
     * and sets the click handler of the post container.
     *
     * @param message The JMessage containing the post and metadata
     * @param onTap Callback to invoke when user taps the post container
     * @param withMargin Not used for the post layout
     * @param position Item position (not used)
     */
    fun bindReceivedPost(
        message: JMessage,
        onTap: () -> Unit,
        withMargin: Boolean,
        position: Int,
    ) {
        // This must be assigned before bindTextState, which reads message to decide copy
        // visibility.
        this@ReceivedPostHolder.message = message
        bindTextState()

        // A message without an id gives an empty reply reference.
        messageId = message.id ?: ""

        // Set message footer: received time
        val tvTime: TextView? = rootView.findViewById<TextView?>(ResourceIds.tv_msg_received_post_time)
        val createdAt = message.createdAt
        // A missing createdAt sets the time to null, so a reused holder does not keep the previous
        // row's time.
        tvTime?.text = if (createdAt != null) DateHelper.formatTime(createdAt) else null

        // Set message text
        rootView
            .findViewById<MyLightTextView>(ResourceIds.tv_msg_received_post_text)
            .text = message.text

        // Extract and display linked post (if available)
        val post = message.post

        // Check: post present?
        if (post != null) {
            // Set post text content with fallback to empty string
            rootView
                .findViewById<MyLightTextView>(
                    ResourceIds.tv_msg_received_post_post_text,
                ).text = post.text ?: ""

            // Load thumbnail image from first media hash
            val media = post.media
            // Null or empty media clears the thumbnail. Only the first item's hash is used, and a null
            // hash passes a null URL.
            if (media != null && !media.isEmpty()) {
                val mediaHash = media[0].hash
                ImageLoader.buildRequest(
                    context,
                    if (mediaHash != null) mediaHash.toMediaUrl() else null,
                ).into(rootView.findViewById<ImageView>(ResourceIds.img_msg_received_post))
            } else {
                ImageLoader.buildRequest(context, "", null, null, true).into(
                    rootView.findViewById<ImageView>(ResourceIds.img_msg_received_post),
                )
            }

            // Enable arrow icon and set click handler of the post container
            rootView
                .findViewById<RelativeLayout>(ResourceIds.cvg_post_msg_received_post)
                .setOnClickListener(
                    View.OnClickListener { onTap() },
                )
            // The arrow is shown only when a post exists. Both branches set its visibility, so a
            // reused holder shows the state for its current message.
            val tvArrow: MyIconTextView? =
                rootView.findViewById<MyIconTextView?>(
                    ResourceIds.tv_msg_received_post_arrow_ic,
                )
            tvArrow?.makeVisible()
        } else {
            // Post unavailable: show placeholder state
            rootView
                .findViewById<MyLightTextView>(
                    ResourceIds.tv_msg_received_post_post_text,
                ).text = getDynamicString(context, R.string.chat_message_error_post_unavailable)

            // Clear thumbnail (no media available)
            ImageLoader.buildRequest(context, "", null, null, true).into(
                rootView.findViewById<ImageView>(ResourceIds.img_msg_received_post),
            )

            // Remove the click handler of the post container
            rootView
                .findViewById<RelativeLayout>(ResourceIds.cvg_post_msg_received_post)
                .setOnClickListener(null)

            // Hide arrow icon
            val tvArrow: MyIconTextView? =
                rootView.findViewById<MyIconTextView?>(
                    ResourceIds.tv_msg_received_post_arrow_ic,
                )
            // With no post there is nothing to open, so the arrow is removed from the layout.
            tvArrow?.gone()
        }

        // Attach long-click listener for the context menu
        val cvgMsgReceivedPost: LinearLayout =
            rootView.findViewById<LinearLayout>(
                ResourceIds.cvg_msg_received_post,
            )
        // This is attached on every bind, after message has been assigned above.
        attachLongClickListener(cvgMsgReceivedPost)
    }
}
