/*
 * Fills one row for a message from someone else. It sets the time and the reply preview, then
 * shows the bubble that matches the message type (text, image, voice or location) and hides the
 * others. It then handles the caption, the action buttons, the bubble background, the margins and
 * the tap and long-click listeners. Each section sets both its visible and its gone case, so a
 * recycled row never keeps views from an earlier message. Voice playback goes through chatAdapter,
 * which holds the media player: the play icon and the waveform seek bar both act on that player.
 * Unsupported messages are handled last, replacing the content bubbles with a placeholder text.
 */
package ir.welveto.app.app.chat

import android.content.res.ColorStateList
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import io.github.florent37.shapeofview.shapes.RoundRectView
import com.masoudss.lib.WaveformSeekBar
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.EmptyPicassoCallback
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JAction
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.changeDimen
import ir.welveto.app.util.createDefaultSoundWave
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.getProgressByDuration
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum
import ir.welveto.app.util.toSoundWaveIntPercents

class ReceivedMessageViewHolder(val rootView: View, val chatAdapter: VoiceMessageAdapter, popupItemClickListener: MessageMenuListener) : BaseMessageHolder(rootView, popupItemClickListener) {

    /**
     * Adapts the onTap lambda passed to bind into the click listener set on the bubble container.
     */
    private class TapClickListener(private val onTap: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View) {
            onTap()
        }
    }

    /**
     * Hides the reply preview when there is no replyTo; otherwise it fills image, sender name and
     * text, and colors the preview by whether the quoted sender matches this message's sender.
     */
    private fun bindReply(message: JMessage) {
        val replyContainer = rootView.findViewById<RoundRectView>(ResourceIds.cvg_reply_received)
        val reply = message.replyTo
        if (reply == null) {
            replyContainer.gone()
            return
        }
        // The flag is true only for image, location and voice messages, whose bubbles have a
        // different width than text bubbles.
        setReplyContainerWidth(replyContainer, message.type in listOf(JMessage.TYPE_IMAGE, JMessage.TYPE_LOCATION, JMessage.TYPE_VOICE))
        replyContainer.makeVisible()
        rootView.findViewById<ImageView>(ResourceIds.img_reply_image_received).let { bindReplyImage(reply, it) }
        // Uses the user's name, then the bot's name; with neither, the name view is cleared to
        // null.
        rootView.findViewById<MyTextView>(ResourceIds.tv_reply_origin_name_received).text = reply.from?.name ?: reply.bot?.name
        rootView.findViewById<MyLightTextView>(ResourceIds.tv_reply_origin_text_received).let { bindReplyText(reply, it) }
        // If both sender ids are null, null == null holds, so such replies take the dark branch as
        // well.
        if (reply.from?.id == message.from?.id) {
            rootView.findViewById<ConstraintLayout>(ResourceIds.fl_reply_received).setBackgroundColor(ContextCompat.getColor(context, R.color.chat_received_dark))
            rootView.findViewById<MyTextView>(ResourceIds.tv_reply_origin_name_received).setTextColor(ContextCompat.getColor(context, R.color.text_grayDark_grayLight))
            rootView.findViewById<MyLightTextView>(ResourceIds.tv_reply_origin_text_received).setTextColor(ContextCompat.getColor(context, R.color.text_grayDark_grayLight))
        } else {
            rootView.findViewById<ConstraintLayout>(ResourceIds.fl_reply_received).setBackgroundColor(ContextCompat.getColor(context, R.color.background_blue))
            rootView.findViewById<MyTextView>(ResourceIds.tv_reply_origin_name_received).setTextColor(ContextCompat.getColor(context, R.color.text_white))
            rootView.findViewById<MyLightTextView>(ResourceIds.tv_reply_origin_text_received).setTextColor(ContextCompat.getColor(context, R.color.text_white))
        }
    }

    /**
     * Stores the message first so it is in place for every helper called below; the id falls back
     * to an empty string when null.
     */
    fun bind(message: JMessage, onTap: () -> Unit, onActionTap: (JAction) -> Unit, isSameSenderAsPrevious: Boolean, position: Int) {
            this.message = message
            bindTextState()
            this.messageId = message.id ?: ""
            val timeText = rootView.findViewById<MyTextView>(ResourceIds.time_text)
            timeText.text = message.createdAt?.let { DateHelper.formatTime(it) }
            // Passing false here gives the normal time color; image and location messages switch
            // to the other variant further down.
            toggleTimeAndSeenTextColor(false, timeText, timeText)
            bindReply(message)
            rootView.findViewById<MyLightTextView>(ResourceIds.message_received_text).let { messageText ->
                if (message.type == JMessage.TYPE_TEXT && message.text?.isNotBlank() == true) {
                    messageText.text = message.text
                    messageText.makeVisible()
                } else {
                    messageText.gone()
                }
            }
            rootView.findViewById<RoundRectView>(ResourceIds.cvg_message_received_image).let { imageBubble: RoundRectView ->
                if (message.type == JMessage.TYPE_IMAGE && message.media?.isNotEmpty() == true) {
                    val media = message.media!![0]
                     val dynamicSize = computeImageSize(media.info!!, message.displayCaption())
                    rootView.findViewById<ImageView>(ResourceIds.message_received_image).let {messageImage: ImageView ->
                        messageImage.changeDimen(dynamicSize)
                        ImageLoader.buildRequest(context, media.hash?.toMediaUrl(), "", null, false).into(messageImage, ReceivedImageLoadCallback())
                    }
                    imageBubble.visibility = View.VISIBLE
                } else imageBubble.visibility = View.GONE
            }
            rootView.findViewById<ConstraintLayout>(ResourceIds.received_audio_player_container).let { audioBubble: ConstraintLayout ->
                if (message.type == JMessage.TYPE_VOICE && message.media?.isNotEmpty() == true) {
                    val media = message.media!![0]
                    // Formats the duration and converts its digits to Persian ones; with no
                    // duration the text becomes null.
                    val durationTextPersian = media.info?.duration?.let { DateHelper.formatElapsedTime(it)}?.let { it.toPersianNum() }
                    rootView.findViewById<MyTextView>(ResourceIds.duration_text).text = durationTextPersian
                    // The adapter receives this holder with the URL of the first media item, so it
                    // can tell which row is playing.
                    rootView.findViewById<MyIconTextView>(ResourceIds.received_play_icon).setOnClickListener {
                        chatAdapter.togglePlayback(message.media!![0].hash?.toMediaUrl()!!, this)
                    }
                    // Falls back to a generated default wave when the media carries no voice
                    // metrics.
                    rootView.findViewById<WaveformSeekBar>(ResourceIds.wave_seek_bar_received).sample = media.info?.voiceMetrics?.toSoundWaveIntPercents() ?: createDefaultSoundWave().toSoundWaveIntPercents()
                    rootView.findViewById<WaveformSeekBar>(ResourceIds.wave_seek_bar_received).onProgressChanged = (object : com.masoudss.lib.SeekBarOnProgressChanged {
                        override fun onProgressChanged(waveformSeekBar: WaveformSeekBar, progress: Int, fromUser: Boolean) {
                            // Progress set by code rather than by the user is ignored, so only
                            // user drags move the player's position.
                            if (!fromUser) return
                            // Converts the bar's position into a position within the player's
                            // duration; nothing happens while the adapter has no media player.
                            chatAdapter.mediaPlayer?.let { player -> player.seekTo(rootView.findViewById<WaveformSeekBar>(ResourceIds.wave_seek_bar_received).getProgressByDuration(player.duration)) }
                        }
                    })
                    audioBubble.visibility = View.VISIBLE
                } else audioBubble.visibility = View.GONE
            }
            rootView.findViewById<FrameLayout>(ResourceIds.location_container).let { locationBubble: FrameLayout ->
                if (message.type == JMessage.TYPE_LOCATION && message.thumbnailLink?.isNotBlank() == true) {
                    val link = message.thumbnailLink
                    val mapView = rootView.findViewById<ImageView>(ResourceIds.img_static_map)
                    ImageLoader.getPicasso(context, HashMap()).load(link).into(mapView)
                    locationBubble.visibility = View.VISIBLE
                } else locationBubble.visibility = View.GONE
            }
            rootView.findViewById<MyLightTextView>(ResourceIds.caption_received_text).let { captionText ->
                var visibility = View.GONE
                // The caption shows the message text whenever displayCaption() is true, which is
                // the same flag used for image sizing above.
                if (message.displayCaption()) {
                    captionText.text = message.text
                    visibility = View.VISIBLE
                }
                captionText.visibility = visibility
            }
            // Each action button forwards its JAction to onActionTap; with null or empty actions
            // the container is hidden.
            if (!message.actions.isNullOrEmpty())
                rootView.findViewById<LinearLayout>(ResourceIds.cvg_msg_received_hint_action).apply {
                    this.makeVisible()
                    this@ReceivedMessageViewHolder.populateActionButtonContainer(this, message.actions!!) { onActionTap(it) }
                }
            else rootView.findViewById<LinearLayout>(ResourceIds.cvg_msg_received_hint_action).gone()
            rootView.findViewById<FrameLayout>(ResourceIds.message_received_detail_container).let { detail: FrameLayout ->

                val messageText= rootView.findViewById<MyLightTextView>(ResourceIds.message_received_text)
                val timeText = rootView.findViewById<MyTextView>(ResourceIds.time_text)
                // Starting value only; each of the three branches below replaces it.
                var selector = R.drawable.img_bg_chat_received_primary

                // Background order: a bot hint gets the hint drawable, a request gets the orange
                // request style, and everything else gets the primary drawable. Inside a run from
                // the same sender, the secondary drawable is used when
                // isSameSenderAsNext(position) is true.
                if(message.bot != null && message.theme == JMessage.THEME_HINT_MESSAGE) {
                    messageText.setTextColor(ContextCompat.getColor(context,R.color.text_black_white))
                    timeText.setTextColor(ContextCompat.getColor(context,R.color.text_grayDark_grayLight))
                    selector = R.drawable.img_bg_chat_hint
                    // backgroundTintList exists only from API 21, so older devices keep the
                    // untinted drawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) detail.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.background_bubel_chat_receive))
                }else if(message.isRequest ==true){
                    selector = R.drawable.img_bg_chat_received_request
                    messageText.setTextColor(ContextCompat.getColor(context,R.color.text_white))
                    timeText.setTextColor(ContextCompat.getColor(context,R.color.text_gray_220))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) detail.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.background_orange))
                }
                else {
                    selector =  if (chatAdapter.isSameSenderAsNext(position)) R.drawable.img_bg_chat_received_secondary else R.drawable.img_bg_chat_received_primary
                    messageText.setTextColor(ContextCompat.getColor(context,R.color.text_black_white))
                    timeText.setTextColor(ContextCompat.getColor(context,R.color.text_grayDark_grayLight))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) detail.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.background_bubel_chat_receive))
                }
                    // Applies the drawable chosen by whichever branch ran; the tint list set above
                    // stays on the view.
                    detail.setBackgroundResource(selector)


                // Image and location bubbles switch the time text to the alternate color variant.
                if (message.type == JMessage.TYPE_LOCATION || message.type == JMessage.TYPE_IMAGE) {
                    val timeText = rootView.findViewById<MyTextView>(ResourceIds.time_text)
                    toggleTimeAndSeenTextColor(true, timeText, timeText)
                }
                // Text color for API levels below 21
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    messageText.setTextColor(getColor(itemView.context, R.color.text_grayDark))
                }
            // The row margin depends on whether the previous row has the same sender.
            rootView.findViewById<ConstraintLayout>(ResourceIds.chat_item_received_container).updateItemMargin(isSameSenderAsPrevious)
            detail.setOnClickListener(TapClickListener(onTap))
            // Runs after every bubble is bound, so it overrides them. It replaces the text with
            // the unsupported message and hides image, voice, location and caption. The reply
            // preview and the action buttons keep their state.
            if (!message.isSupported()) {
                rootView.findViewById<MyLightTextView>(ResourceIds.message_received_text).text = getDynamicString(context, R.string.chat_message_not_supported)
                rootView.findViewById<MyLightTextView>(ResourceIds.message_received_text).makeVisible()
                rootView.findViewById<RoundRectView>(ResourceIds.cvg_message_received_image).gone()
                rootView.findViewById<ConstraintLayout>(ResourceIds.received_audio_player_container).gone()
                rootView.findViewById<FrameLayout>(ResourceIds.location_container).gone()
                rootView.findViewById<MyLightTextView>(ResourceIds.caption_received_text).gone()
            }
            // The long-click handler is attached to the bubble container, the same view that
            // receives the tap listener.
            attachLongClickListener(detail)
        }
    }

    /**
     * Passed to Picasso when loading message images; success does nothing here.
     */
    private class ReceivedImageLoadCallback : EmptyPicassoCallback() {
        override fun onSuccess() {}
    }
}
