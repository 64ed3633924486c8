package ir.welveto.app.app.chat

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.EmptyPicassoCallback
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JAction
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.screenWidthPixels
import ir.welveto.app.util.toMediaUrl

/**
 * ReceivedThemeHolder - ViewHolder for incoming theme/image messages.
 *
 * Displays theme image (full-width, aspect-ratio based on info.w/h) with:
 * - Timestamp whose text color is taken from the image palette
 * - Optional action buttons below image
 *
 * Image dimensions: Dynamically sized based on screenWidthPixels() and aspect ratio info.
 *
 * Conditional rendering:
 * - Image shown only for type == 1 messages with non-empty media
 * - Action buttons shown only when message.actions is non-empty
 */
class ReceivedThemeHolder(
    view: View,
    adapter: VoiceMessageAdapter,
    popupItemClickListener: MessageMenuListener,
) : BaseMessageHolder(view, popupItemClickListener) {
    // Root view of this holder
    private val rootView: View = view

    /**
     * Root view of this ViewHolder.
     *
     * @return The root view of this ViewHolder
     */
    fun getView(): View = rootView

    /**
     * Binds theme/image message data to the ViewHolder.
     *
     * Loads theme image with dynamic sizing (based on info.w/h ratio and
     * screen width), takes the timestamp color from the image palette,
     * displays timestamp, and optionally shows action buttons.
     *
     * @param message The JMessage containing theme media and metadata
     * @param onTap Callback to invoke when user taps the message detail container
     * @param onActionTap Callback to invoke when user taps action button
     * @param isSameSenderAsPrevious Whether the previous row has the same sender, which applies
     * the continuous message margins
     * @param position Item position (not used)
     */
    fun bindReceivedTheme(
        message: JMessage,
        onTap: () -> Unit,
        onActionTap: (JAction) -> Unit,
        isSameSenderAsPrevious: Boolean,
        position: Int,
    ) {
        // This is assigned first, because bindTextState reads message to set copy visibility.
        this@ReceivedThemeHolder.message = message

        messageId = message.id ?: ""
        bindTextState()

        // Set timestamp
        val tvTimeTheme: MyTextView? =
            rootView.findViewById<MyTextView?>(ResourceIds.tv_time_theme2)
        // A missing createdAt sets the time to null instead of keeping a reused row's earlier
        // value.
        val createdAt = message.createdAt
        tvTimeTheme?.text = if (createdAt != null) DateHelper.formatTime(createdAt) else null
        // Default text color before palette extraction
        rootView
            .findViewById<MyTextView>(ResourceIds.tv_time_theme2)
            .setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.text_grayLight,
                ),
            )

        // Load theme image with dynamic sizing and palette extraction
        val imgMessage: ImageView? =
            rootView.findViewById<ImageView?>(
                ResourceIds.img_message_received_theme2,
            )
        // The image is shown only for type 1 messages with at least one media item; all other
        // messages hide it.
        val hasValidMedia: Boolean
        // Theme messages use type == 1 and have media
        if (message.type == JMessage.TYPE_IMAGE && !message.media.isNullOrEmpty()) {
            hasValidMedia = true
        } else {
            hasValidMedia = false
        }
        // Hide the image if not a theme/image message
        if (!hasValidMedia) {
            imgMessage?.visibility = View.GONE
        } else {
            // Extract dimensions from media info (aspect ratio)
            val thumbnailWidth: Int = message.media?.get(0)?.info?.w ?: 1
            val thumbnailHeight: Int = message.media?.get(0)?.info?.h ?: 1

            // Calculate dynamic image height based on screen width and aspect ratio
            rootView.findViewById<ImageView>(ResourceIds.img_message_received_theme2).layoutParams.width =
                screenWidthPixels(
                    this,
                )
            // The height keeps the media aspect ratio at full screen width. For example, w 1600, h
            // 900 and a 1080 px screen give 900 * 1080 / 1600 = 607 with integer division.
            // Multiplying first keeps the ratio from truncating to 0.
            rootView.findViewById<ImageView>(ResourceIds.img_message_received_theme2).layoutParams.height =
                thumbnailHeight * screenWidthPixels(this) / thumbnailWidth

            // Load image and take the timestamp color from its palette
            val mediaHash = message.media!![0].hash
            // The palette result arrives after the load finishes. The timestamp was reset to
            // text_grayLight above, so a reused row stays gray until its own color arrives.
            ImageLoader
                .buildRequest(
                    context,
                    if (mediaHash != null) mediaHash.toMediaUrl() else null,
                    "",
                    null,
                    false,
                ).into(
                    rootView.findViewById<ImageView>(ResourceIds.img_message_received_theme2),
                    object : EmptyPicassoCallback() {
                        // This runs only after a successful load. The cast throws if the drawable
                        // is not a BitmapDrawable.
                        override fun onSuccess() {
                            // Extract palette colors from loaded bitmap
                            val imageBitmap =
                                (
                                    rootView
                                        .findViewById<ImageView>(
                                            ResourceIds.img_message_received_theme2,
                                        )
                                        .getDrawable() as BitmapDrawable
                                ).getBitmap()
                            androidx.palette.graphics.Palette.from(imageBitmap).generate(
                                object : androidx.palette.graphics.Palette.PaletteAsyncListener {
                                    override fun onGenerated(palette: androidx.palette.graphics.Palette?) {
                                        // Apply the swatch color when the palette provides one
                                        val vibrantColor: Int? = palette?.vibrantSwatch?.rgb
                                        // If there is no swatch, the gray default stays.
                                        if (vibrantColor != null) {
                                            rootView
                                                .findViewById<MyTextView>(ResourceIds.tv_time_theme2)
                                                .setTextColor(vibrantColor)
                                        }
                                    }
                                },
                            )
                        }
                    },
                )
            // Other messages keep the GONE set above, so every bind leaves the image visibility
            // explicit.
            imgMessage?.visibility = View.VISIBLE
        }

        // Populate action buttons if present
        val cvgHintAction: LinearLayout? =
            rootView.findViewById<LinearLayout?>(
                ResourceIds.cvg_msg_received_hint_action,
            )
        // Both branches set visibility, so a reused row never shows action buttons from a previous
        // message.
        if (!message.actions.isNullOrEmpty()) {
            cvgHintAction?.makeVisible()
            populateActionButtonContainer(
                rootView.findViewById<LinearLayout>(
                    ResourceIds.cvg_msg_received_hint_action,
                ),
                message.actions,
                true,
                onActionTap,
            )
        } else {
            cvgHintAction?.gone()
        }

        // Apply continuous-message margins to layout container
        val messageLayout: ConstraintLayout =
            rootView.findViewById<ConstraintLayout>(
                ResourceIds.cvg_chat_item_received_theme2,
            )
        // This is applied on every bind, so spacing follows the current isSameSenderAsPrevious
        // instead of the row that used this holder before.
        messageLayout.updateItemMargin(isSameSenderAsPrevious)

        // Set click handler of the message detail container
        val detailContainer: FrameLayout? =
            rootView.findViewById<FrameLayout?>(
                ResourceIds.cvg_message_received_detail_theme2,
            )
        // A tap on the detail container runs onTap, while long press is handled on the outer
        // layout below.
        detailContainer?.setOnClickListener(
            View.OnClickListener { onTap() },
        )

        // Attach long-click listener for the context menu
        val container: ConstraintLayout =
            rootView.findViewById<ConstraintLayout>(
                ResourceIds.cvg_chat_item_received_theme2,
            )
        // The long press is attached to the same outer layout that received the margins, and it is
        // re-attached on every bind.
        attachLongClickListener(container)
    }
}
