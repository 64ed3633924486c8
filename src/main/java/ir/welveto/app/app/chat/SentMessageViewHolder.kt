/*
 * Binds a row for a message the user sent, in one of two layouts: an image with the text as its
 * caption, or plain text with no image. Both branches set the image container, the main text and
 * the caption, so a recycled holder keeps nothing from its earlier row. The time and the tap
 * listener on the detail container are set in either case.
 */
package ir.welveto.app.app.chat

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.changeDimen
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl

internal class SentMessageViewHolder(private val view: View) : ChatMessageHolder(view) {

    fun bindSentMessage(message: JMessage, onTap: () -> Unit) {
        view.findViewById<MyTextView>(ResourceIds.time_text).text = message.createdAt?.let { DateHelper.formatTime(it) }

        val media = message.media
        val container = view.findViewById<ConstraintLayout>(ResourceIds.image_container)

        if (!media.isNullOrEmpty()) {
            // Only the first media item is shown, and its info must be non-null or the !! throws.
            val mediaItem = media.first()
            val size = computeImageSize(mediaItem.info!!, true)

            val sentImageView = view.findViewById<AppCompatImageView>(ResourceIds.message_sent_image)
            // The image view is resized to the computed size before the image load starts.
            sentImageView.changeDimen(size)
            ImageLoader.buildRequest(context, mediaItem.hash?.toMediaUrl(), "", crossFade = false)
                    .into(sentImageView)

            container.makeVisible()
            // Cleared so that text from an earlier text-only row does not show beside the image.
            view.findViewById<MyLightTextView>(ResourceIds.message_sent_text).text = ""

            val caption = view.findViewById<MyLightTextView>(ResourceIds.caption_sent_text)
            caption.text = message.text
            caption.makeVisible()
        } else {
            container.gone()
            view.findViewById<MyLightTextView>(ResourceIds.message_sent_text).text = message.text
            view.findViewById<MyLightTextView>(ResourceIds.caption_sent_text).gone()

        }

        view.findViewById<FrameLayout>(ResourceIds.message_sent_detail_container).setOnClickListener {
            onTap.invoke()
        }
    }
}
