/*
 * Binds one outgoing chat message to a recycled row view, filling its text, image, voice,
 * location, caption and reply preview along with its time and seen marks. bind first stores the
 * message and last-seen date on the base holder. It then switches each content block on or off
 * from message.type, and at the end an unsupported message overrides those blocks with a notice.
 * Because the view is reused across messages, most settings are written in both branches:
 * visibility, text colors, reply colors and the bubble background. Playback, seeking and the
 * neighbour lookup for the bubble shape go through the shared VoiceMessageAdapter.
 */
package ir.welveto.app.app.chat

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import io.github.florent37.shapeofview.shapes.CircleView
import io.github.florent37.shapeofview.shapes.RoundRectView
import com.masoudss.lib.WaveformSeekBar
import com.masoudss.lib.SeekBarOnProgressChanged
import com.squareup.picasso.Picasso
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.EmptyPicassoCallback
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.changeDimen
import ir.welveto.app.util.createDefaultSoundWave
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.getProgressByDuration
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum
import ir.welveto.app.util.toSoundWaveIntPercents
import java.io.File
import java.util.Date
import java.util.HashMap

/**
 * The adapter is shared by all rows: bind asks it about the next message's sender, the selected
 * business id and the media player. The popup listener is passed straight to the base holder.
 */
class SentMessageHolder(
    val view: View,
    val adapter: VoiceMessageAdapter,
    popupItemClickListener: MessageMenuListener,
) : MessageStatusViewHolder(view, popupItemClickListener) {

    /**
     * Read once from the inflated layout, so that a non-request message can restore the original
     * colors after a request message turned this reused view white.
     */
    private val defaultMessageTextColors =
        view.findViewById<MyLightTextView>(ResourceIds.message_sent_text).textColors

    fun bind(
        message: JMessage,
        onTap: () -> Unit,
        isSameSenderAsPrevious: Boolean,
        position: Int,
        lastSeen: Date?,
    ) {
        // Stored on the base holder before bindSeenIcon runs, since that call receives no message
        // or date of its own.
        this.message = message
        lastSeenDate = lastSeen

        // A null id is stored as an empty string.
        messageId = message.id.orEmpty()

        val timeText = view.findViewById<MyTextView>(ResourceIds.time_text)
        timeText.text = message.createdAt?.let { DateHelper.formatTime(it) }
        val cvgTimeSeen = view.findViewById<LinearLayout>(ResourceIds.cvg_time_seen)
        val ttSeen = view.findViewById<MyIconTextView>(ResourceIds.tv_ic_message_seen_sent)
        // Resets the time and seen colors to the plain style (false) on every bind; further down,
        // only location and image messages switch them to true.
        toggleTimeAndSeenTextColor(false, cvgTimeSeen, timeText, ttSeen)
        bindSeenIcon(ttSeen)

        bindReplyPreview(message)
        val messageSentText = view.findViewById<MyLightTextView>(ResourceIds.message_sent_text)

        // Only a text-type message with non-blank text shows the body; a text message whose text
        // is blank shows no body at all.
        if (message.type == JMessage.TYPE_TEXT && !message.text.isNullOrBlank()) {
            messageSentText.text = message.text
            makeVisible(messageSentText)
        } else {
            gone(messageSentText)
        }

        val imageContainer = view.findViewById<ConstraintLayout>(ResourceIds.image_container)

        // An image message needs either uploaded media or a local path; with neither, the whole
        // image container collapses.
        val hasImage = message.type == JMessage.TYPE_IMAGE &&
            (!message.media.isNullOrEmpty() || !message.localMediaPath.isNullOrEmpty())

        if (!hasImage) {
            imageContainer.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            // A local path marks an image that was sent from this device. The progress ring shows
            // while the upload is running and hides once it has failed.
            if (!message.localMediaPath.isNullOrEmpty()) {
                if (!message.isSendingFailed()) {
                    val progressRing = view.findViewById<CircleView>(ResourceIds.progress_container)
                    makeVisible(progressRing)
                } else {
                    val progressRing = view.findViewById<CircleView>(ResourceIds.progress_container)
                    gone(progressRing)
                }

                message.localMediaInfo?.let {
                    val imageSize = computeImageSize(it, message.displayCaption())
                    view.findViewById<AppCompatImageView>(ResourceIds.message_sent_image).changeDimen(imageSize)
                }
                // The non-null assertion relies on the isNullOrEmpty check on localMediaPath
                // above.
                Picasso.get().load(File(message.localMediaPath!!))
                    .into(view.findViewById<AppCompatImageView>(ResourceIds.message_sent_image))
            } else {
                val progressRing = view.findViewById<CircleView>(ResourceIds.progress_container)
                gone(progressRing)
            }

            // When both a local path and server media exist, this block runs second. It cancels
            // the pending local-file request, resizes the view from the server media info and
            // loads the remote image, so the server copy wins.
            if (!(message.media.isNullOrEmpty())) {
                val media = message.media!![0]
                val imageSize = computeImageSize(media.info!!, message.displayCaption())
                view.findViewById<AppCompatImageView>(ResourceIds.message_sent_image).changeDimen(imageSize)
                Picasso.get().cancelRequest(view.findViewById<AppCompatImageView>(ResourceIds.message_sent_image))
                // The image is fetched by converting the first media hash to a URL, and the load
                // is given an ImageLoadCallback whose success handler is empty.
                ImageLoader.buildRequest(
                    context,
                    message.media!![0].hash?.toMediaUrl(),
                    "",
                    null,
                    false
                )
                    .into(
                        (view.findViewById<AppCompatImageView>(ResourceIds.message_sent_image)),
                        ImageLoadCallback()
                    )

            }
        }

        val audioPlayerContainer =
            view.findViewById<ConstraintLayout>(ResourceIds.sent_audio_player_container)

        val hasAudio = message.type == JMessage.TYPE_VOICE &&
            (!message.media.isNullOrEmpty() || !message.localMediaPath.isNullOrEmpty())

        if (!hasAudio) {
            audioPlayerContainer.visibility = View.GONE
        } else {
            audioPlayerContainer.visibility = View.VISIBLE

            // The duration comes only from server media, so a voice message that exists only
            // locally leaves the duration text null.
            val duration =
                message.media?.get(0)?.info?.duration?.let { DateHelper.formatElapsedTime(it) };

            view
                .findViewById<MyTextView>(ResourceIds.duration_text)
                .text = duration?.toPersianNum()

            // Local voice metrics take priority over server metrics; with neither, the seek bar
            // draws the default sound wave.
            val metrics =
                message.localMediaInfo?.voiceMetrics ?: message.media?.get(0)?.info?.voiceMetrics
            view
                .findViewById<WaveformSeekBar>(ResourceIds.wave_seek_bar_sent).setSample(
                    (metrics?.toSoundWaveIntPercents()
                        ?: (createDefaultSoundWave().toSoundWaveIntPercents()))
                )

            val sentVoicePlayIcon =
                view.findViewById<MyIconTextView>(ResourceIds.sent_play_icon)

            val sentVoiceLoadingProgress =
                view.findViewById<ProgressBar>(ResourceIds.sent_voice_uploading_progress)

            // While a local file is present the upload spinner shows. The play icon is made
            // INVISIBLE rather than GONE, so it keeps its place in the layout.
            if (!(message.localMediaPath.isNullOrBlank())) {
                sentVoiceLoadingProgress.visibility = View.VISIBLE
                sentVoicePlayIcon.visibility = View.INVISIBLE
            } else {
                sentVoicePlayIcon.visibility = View.VISIBLE
                sentVoiceLoadingProgress.visibility = View.GONE
            }

            // Play and seek listeners are attached only once server media exists, because playback
            // needs the hash-based URL.
            if (!(message.media.isNullOrEmpty())) {
                view.findViewById<MyIconTextView>(ResourceIds.sent_play_icon)
                    .setOnClickListener {
                        // The adapter receives both the media URL and this holder.
                        adapter.togglePlayback(
                            message.media!![0].hash?.toMediaUrl()!!,
                            this@SentMessageHolder
                        )
                    }

                view.findViewById<WaveformSeekBar>(ResourceIds.wave_seek_bar_sent)
                    .setOnProgressChanged(object : SeekBarOnProgressChanged {
                        override fun onProgressChanged(
                            waveformSeekBar: WaveformSeekBar,
                            progress: Int,
                            fromUser: Boolean,
                        ) {
                            // Only drags by the user seek the player; progress changes made in
                            // code are ignored. If the adapter has no player, nothing happens.
                            // Otherwise the target position comes from the seek bar's progress
                            // scaled against player.duration by getProgressByDuration.
                            if (fromUser) {
                                adapter.mediaPlayer?.let { player ->
                                    player.seekTo(
                                        (
                                            view.findViewById<WaveformSeekBar>(
                                                ResourceIds.wave_seek_bar_sent
                                            )).getProgressByDuration(player.duration
                                        )
                                    )
                                }
                            }
                        }
                    })
            }
        }


        val locationContainer = view.findViewById<FrameLayout>(ResourceIds.location_container)
        val hasLocation = message.type == JMessage.TYPE_LOCATION
        if (!hasLocation) {
            locationContainer.visibility = View.GONE
        } else {
            locationContainer.visibility = View.VISIBLE
            val link = message.thumbnailLink

            // A thumbnail link is preferred. Without one, a blurred map placeholder is shown while
            // sending or after a failure. In any other state nothing is loaded into the map image
            // here.
            if (!link.isNullOrBlank()) {
                // Each load gets a new, empty header map.
                ImageLoader.getPicasso(context, HashMap())
                    .load(link)
                    .into(view.findViewById<ImageView>(ResourceIds.img_static_map))

            } else if (message.isSendingInProgress() || message.isSendingFailed()) {
                ImageLoader.getPicasso(context, HashMap())
                    .load(R.drawable.img_bg_map_blur)
                    .into(view.findViewById<ImageView>(ResourceIds.img_static_map))
            }
        }

        val captionText = view.findViewById<MyLightTextView>(ResourceIds.caption_sent_text)
        // The caption reads message.text, the same field as a text body, and whether it shows is
        // decided by displayCaption.
        if (message.displayCaption()) {
            captionText.text = message.text
            captionText.visibility = View.VISIBLE
        } else {
            captionText.visibility = View.GONE
        }

        // A new listener is built on each bind, so taps use this message and this onTap rather
        // than those of a message bound earlier.
        view
            .findViewById<FrameLayout>(ResourceIds.message_sent_detail_container)
            .setOnClickListener(DetailClickListener(message, onTap))

        // Runs after every content block, so it wins over them: the text view is reused for a
        // localized notice and the other blocks are hidden.
        if (!message.isSupported()) {
            messageSentText.text = context.getDynamicString(R.string.chat_message_not_supported)
            makeVisible(messageSentText)
            gone(imageContainer)
            gone(audioPlayerContainer)
            gone(locationContainer)
            gone(captionText)
        }

        val container = view.findViewById<FrameLayout>(ResourceIds.chat_item_sent_container)
        container.updateItemMargin(isSameSenderAsPrevious)
        val detailContainer =
            view.findViewById<FrameLayout>(ResourceIds.message_sent_detail_container)
        // The bubble uses the secondary background when the next message is from the same sender
        // and the primary one otherwise; a request message replaces this below.
        detailContainer.setBackgroundResource(if (adapter.isSameSenderAsNext(position)) R.drawable.img_bg_chat_sent_secondary else R.drawable.img_bg_chat_sent_primary)
        // isRequest is nullable, so only an explicit true applies the request look: white text,
        // gray time and seen icon, and the request background.
        if (message.isRequest == true) {
            messageSentText.setTextColor(
                ContextCompat.getColor(
                    context, R.color.text_white
                )
            )
            timeText.setTextColor(ContextCompat.getColor(context, R.color.text_gray_220))
            ttSeen.setTextColor(ContextCompat.getColor(context, R.color.text_gray_220))
            detailContainer.setBackgroundResource(R.drawable.img_bg_chat_sent_request)
        } else {
            messageSentText.setTextColor(defaultMessageTextColors)
        }
        // Both branches attach the long-click listener; only location and image messages also
        // switch the time and seen marks to the alternate colors.
        if (message.type == JMessage.TYPE_LOCATION || message.type == JMessage.TYPE_IMAGE) {
            toggleTimeAndSeenTextColor(true, cvgTimeSeen, timeText, ttSeen)
            attachLongClickListener(detailContainer)
        } else {
            attachLongClickListener(detailContainer)
        }
    }

    // Taps on an image that is still being uploaded from a local file are ignored.
    private class DetailClickListener(
        private val message: JMessage,
        private val onTap: () -> Unit,
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            if (message.type != JMessage.TYPE_IMAGE || message.localMediaPath.isNullOrEmpty()) {
                onTap()
            }
        }
    }

    /**
     * Hides the reply box when there is no replied message. Otherwise it passes true to the width
     * helper for image, location and voice messages and fills in the replied message's image, name
     * and text.
     */
    private fun bindReplyPreview(message: JMessage) {
        val replyBox = view.findViewById<RoundRectView>(ResourceIds.cvg_reply_sent)
        if (message.replyTo == null) {
            gone(replyBox)
            return
        }
        setReplyContainerWidth(replyBox, message.type in listOf(JMessage.TYPE_IMAGE, JMessage.TYPE_LOCATION, JMessage.TYPE_VOICE))
        val reply = message.replyTo!!
        makeVisible(replyBox)
        val imageView = view.findViewById<ImageView>(ResourceIds.img_reply_image_sent)
        bindReplyImage(reply, imageView)
        // The name falls back from the human sender to the bot; if both are null the text becomes
        // null.
        view.findViewById<MyTextView>(ResourceIds.tv_reply_origin_name_sent).text =
            reply.from?.name ?: reply.bot?.name
        val ttReplyText = view.findViewById<MyLightTextView>(ResourceIds.tv_reply_origin_text_sent)
        bindReplyText(reply, ttReplyText)
        val senderID = reply.from?.id
        // Both branches set all three colors, so a reused view never keeps the previous reply's
        // colors. If from.id and selectedBusinessId are both null, Kotlin's == counts them as
        // equal and the highlighted branch is taken.
        if (senderID == adapter.selectedBusinessId) {
            view.findViewById<ConstraintLayout>(ResourceIds.fl_reply_sent).setBackgroundColor(
                ContextCompat.getColor(context, R.color.background_blue_light)
            )
            view.findViewById<MyTextView>(ResourceIds.tv_reply_origin_name_sent).setTextColor(
                ContextCompat.getColor(context, R.color.text_white)
            )
            view.findViewById<MyLightTextView>(ResourceIds.tv_reply_origin_text_sent).setTextColor(
                ContextCompat.getColor(context, R.color.text_white)
            )
        } else {
            view.findViewById<ConstraintLayout>(ResourceIds.fl_reply_sent).setBackgroundColor(
                ContextCompat.getColor(context, R.color.chat_received_light)
            )
            view.findViewById<MyTextView>(ResourceIds.tv_reply_origin_name_sent).setTextColor(
                ContextCompat.getColor(context, R.color.text_grayDark_grayLight)
            )
            view.findViewById<MyLightTextView>(ResourceIds.tv_reply_origin_text_sent).setTextColor(
                ContextCompat.getColor(context, R.color.text_grayDark_grayLight)
            )
        }
    }

    /**
     * Passed to the server image load in bind; its success handler does nothing.
     */
    private class ImageLoadCallback : EmptyPicassoCallback() {
        override fun onSuccess() {
        }
    }
}
