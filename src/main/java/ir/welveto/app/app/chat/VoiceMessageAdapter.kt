/*
 * Binds a list of chat messages to RecyclerView rows chosen by message kind (time headers, sent
 * and received messages, full-screen themed images, posts) and plays voice messages through one
 * MediaPlayer shared by all rows. togglePlayback either pauses or resumes the current player, or
 * releases it and calls startPlayback. startPlayback prepares the new URL asynchronously, requests
 * audio focus once prepared, then starts playback and refreshes the tracked row. The shared fields
 * mediaPlayer, playingMessageId, currentHolder and isVoicePlaying let onBindViewHolder and
 * onViewRecycled reapply or clear playback UI as views are reused. While playing, a Handler
 * message loop re-posts itself to advance the waveform seek bar.
 */
package ir.welveto.app.app.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.masoudss.lib.WaveformSeekBar
import ir.welveto.app.AppConfig
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.ActionHandler
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.helpers.CalendarDisplayDate
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.MarkerIconFactory
import ir.welveto.app.helpers.audiofocus.AudioFocusHelper
import ir.welveto.app.helpers.audiofocus.AudioFocusListener
import ir.welveto.app.models.JAction
import ir.welveto.app.models.JChatMessage
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.createDefaultSoundWave
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.getProgressByDuration
import ir.welveto.app.util.inflate
import ir.welveto.app.util.logLongMessage
import ir.welveto.app.util.setProgressByDuration
import ir.welveto.app.util.toSoundWaveIntPercents
import java.util.Date

/**
 * Passes itself to each message holder it creates (time rows excepted) and receives its own
 * Handler messages through handleMessage.
 */
class VoiceMessageAdapter(
    private val fragment: ChatMessageFragment,
    val context: Context?,
    val items: ArrayList<JChatMessage> = ArrayList(),
    val selectedBusinessId: String,
    var date: Date?=null,
    private val actionCoordinator: ActionHandler,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ActionHandler,
    Handler.Callback {
    /**
     * True from startPlayback until the prepared callback starts playback or setup fails, so a row
     * rebound in between shows the spinner instead of the controls.
     */
    private var isVoicePlaying: Boolean = false
    /**
     * Reassigned right after each new player is created in startPlayback; stopPlayback reads it
     * only when mediaPlayer is non-null.
     */
    private lateinit var audioFocusListener: AudioFocusListener
    /**
     * A single player shared by all rows; null after releasePlayer.
     */
    var mediaPlayer: MediaPlayer? = null
        private set
    /**
     * The bound row that shows the playing message; every playback UI method reaches its views
     * through this field, so it has to follow that row across rebinds and recycling.
     */
    private var currentHolder: RecyclerView.ViewHolder? = null
    /**
     * Matched against holder.messageId to find the row of the playing message, and reset by
     * releasePlayer.
     */
    var playingMessageId: String = ""
        private set
    /**
     * Built on the thread that creates the adapter; message code 1845 posted here comes back to
     * handleMessage and drives the waveform progress loop.
     */
    private val handler: Handler = Handler(this)

    /**
     * The bind call is picked by holder class, which onCreateViewHolder chose from
     * getItemViewType; click lambdas re-read items[position] for the position captured at bind
     * time.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is MessageTimeViewHolder) {
            holder.bindTime(
                item.date?:CalendarDisplayDate(
                    (context?.applicationContext as MyApplication).dictionary.calendarType=="gregorian"
                ), NoOpAction
            )
        } else if (holder is SentMessageHolder) {
            holder.bind(
                item.message!!, {
                    // Image rows open the album viewer and location rows open the map; other sent
                    // messages ignore the click.
                    if (isImageMessage(position)) {
                        openImageViewer(position, items[position].message!!)
                    } else if (isLocationMessage(position)) {
                        fragment.openMapLocation(items[position].message?.point)
                    }
                },
                isSameSenderAsPrevious(position),
                position,
                date
            )
            // Voice rows reapply playback state, so a reused view never keeps another message's
            // progress or spinner.
            updateHolderState(holder, position)
        } else if (holder is ReceivedMessageViewHolder) {
            holder.bind(
                item.message!!, {
                    if (isImageMessage(position)) {
                        openImageViewer(position, items[position].message!!)
                    } else if (isLocationMessage(position)) {
                        fragment.openMapLocation(items[position].message?.point)
                    }
                }, {
                    fragment.pop()
                    handleAction(it)
                },
                this@VoiceMessageAdapter.isSameSenderAsPrevious(position), position
            )
            // Handle audio playback
            updateHolderState(holder, position)
        } else if (holder is ReceivedThemeHolder) {
            // Themed rows carry no voice controls, so no playback state is reapplied and only
            // image clicks are handled.
            holder.bindReceivedTheme(
                item.message!!, {
                    if (isImageMessage(position)) {
                        openImageViewer(position, items[position].message!!)
                    }
                }, {
                    fragment.pop()
                    handleAction(it)
                }, isSameSenderAsPrevious(position),
                position
            )
        } else if (holder is SentPostViewHolder) {
            holder.bindSentPost(
                item.message!!, {
                    // A post without an id still opens the detail, with an empty id.
                    fragment.openPostDetail(item.message?.post?.id ?: "")
                },false,position, date
            )
        } else if (holder is ReceivedPostHolder) {
            holder.bindReceivedPost(
                item.message!!, {
                    fragment.openPostDetail(item.message?.post?.id ?: "")
                },false,position
            )
        }
    }


    /**
     * View types come from getItemViewType: 0 time, 1 sent, 2 sent post, 3 received, 4 full-screen
     * themed image, 5 received post; any other value falls back to a time row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = parent.inflate(R.layout.item_list_message_time, false)
                MessageTimeViewHolder(view)
            }
            1 -> {
                val v: View = parent.inflate(R.layout.item_list_message_sent, false)
                SentMessageHolder(v, this,fragment).apply {
                    isOwn = fragment.viewModel.chatMode == JDialog.PRIVATE
                    // The default waveform and marker avatar are set once per created view, not on
                    // each bind.
                    v.findViewById<WaveformSeekBar>(ResourceIds.wave_seek_bar_sent).apply {
                        setSample(createDefaultSoundWave().toSoundWaveIntPercents())
                    }
                    v.findViewById<ImageView>(
                        ResourceIds.sent_img_marker
                    ).setImageBitmap(
                        createDefaultAvatar()
                    )
                }
            }
            2 -> {
                val v: View = parent.inflate(R.layout.item_list_message_sent_post, false)
                SentPostViewHolder(v, this,fragment).apply {
                    isOwn = fragment.viewModel.chatMode == JDialog.PRIVATE
                }
            }
            3 -> {
                val v: View = parent.inflate(R.layout.item_list_message_received, false)
                ReceivedMessageViewHolder(v, this,fragment).apply {
                    // Replies are allowed in every chat mode except broadcast.
                    replyAllowed = fragment.viewModel.chatMode.let { it != JDialog.BROADCAST }
                    v.findViewById<WaveformSeekBar>(
                        ResourceIds.wave_seek_bar_received
                    ).apply {
                        setSample(createDefaultSoundWave().toSoundWaveIntPercents())
                    }
                    v.findViewById<ImageView>(
                        ResourceIds.received_img_marker
                    ).apply {
                        setImageBitmap(
                            createDefaultAvatar()
                        )
                    }
                }
            }
            4 -> {
                val v = parent.inflate(R.layout.item_list_message_received_theme2, false)
                ReceivedThemeHolder(v, this,fragment)
            }
            5 -> {
                val v = parent.inflate(R.layout.item_list_message_received_post, false)
                ReceivedPostHolder(v, this,fragment)
            }
            else -> {
                // Same layout as type 0, inflated directly rather than through the inflate
                // extension.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_message_time, parent, false)
                MessageTimeViewHolder(view)
            }
        }
    }

    /**
     * If the recycled row showed the playing message, the tracked row is reset (cancelling pending
     * ticks) and dropped, so ticks stop writing into a reused view; the player keeps running and
     * updateHolderState re-attaches the row when it is bound again.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ChatMessageHolder && holder.messageId == playingMessageId) {
            resetHolder(currentHolder) // Reset when recycled
            currentHolder = null
        }
    }

    /**
     * Builds the marker bitmap from the icon_service_profile string; requires a non-null context.
     */
    private fun createDefaultAvatar(): Bitmap {
        return MarkerIconFactory.createMarkerBitmap(
            context!!,
            context.getDynamicString(
                R.string.icon_service_profile
            )
        )
    }

    /**
     * Runs on every sent or received bind: the row whose messageId equals playingMessageId becomes
     * currentHolder and shows either the spinner (still preparing) or live controls; every other
     * row is reset to idle.
     */
    private fun updateHolderState(holder: ChatMessageHolder, position: Int) {
        if (holder.messageId == playingMessageId) {
            currentHolder = holder
            if (isVoicePlaying) {
                showLoadingState()
            } else {
                updatePlaybackUi()
            }
        } else {
            resetHolder(holder)
        }
    }

    /**
     * Sent and received holders expose their root under different properties and use different
     * view ids; any other holder yields null, which makes callers no-ops for it.
     */
    private fun getPlayIconView(holder: RecyclerView.ViewHolder?): MyIconTextView? {
        return when (holder) {
            is SentMessageHolder -> holder.view.findViewById<MyIconTextView>(
                ResourceIds.sent_play_icon
            )
            is ReceivedMessageViewHolder -> holder.rootView.findViewById<MyIconTextView>(
                ResourceIds.received_play_icon
            )
            else -> null
        }
    }

    private fun getProgressView(holder: RecyclerView.ViewHolder?): View? {
        return when (holder) {
            is SentMessageHolder -> holder.view.findViewById<ProgressBar>(
                ResourceIds.sent_voice_progress
            )
            is ReceivedMessageViewHolder -> holder.rootView.findViewById<ProgressBar>(
                ResourceIds.received_voice_progress
            )
            else -> null
        }
    }

    private fun getWaveformSeekBar(holder: RecyclerView.ViewHolder?): WaveformSeekBar? {
        return when (holder) {
            is SentMessageHolder -> holder.view.findViewById(ResourceIds.wave_seek_bar_sent)
            is ReceivedMessageViewHolder -> holder.rootView.findViewById(ResourceIds.wave_seek_bar_received)
            else -> null
        }
    }

    /**
     * A row without a message counts as neither image nor location.
     */
    private fun isImageMessage(position: Int): Boolean {
        return items[position].message?.isImage() ?: false
    }

    private fun isLocationMessage(position: Int): Boolean {
        return items[position].message?.isLocation() ?: false
    }

    /**
     * Compares the view types of neighbouring rows, so "same sender" means same row kind. With
     * types [1, 1, 3], position 0 gives true, position 1 gives false, and the last position always
     * gives false.
     */
    fun isSameSenderAsNext(position: Int) =
        !(position == itemCount - 1 || getItemViewType(position + 1) != getItemViewType(position))

    /**
     * Same rule toward the previous row; position 0 always gives false.
     */
    private fun isSameSenderAsPrevious(position: Int) =
        !(position == 0 || getItemViewType(position - 1) != getItemViewType(position))

    /**
     * Recomputed on every read from the current items, in list order.
     */
    val imageMessages: List<JMessage>
        get() = items.mapNotNull { it.message }.filter { it.isImage() }

    private fun openImageViewer(position: Int, message: JMessage) {
        val items = imageMessages
        // The album index counts image messages only; for text, image, text, image, clicking the
        // second image gives startIndex 1.
        val startIndex = items.indexOf(message)
        EventBusPoster.openChatImageAlbum(startIndex, items)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A null message marks a time row (0). Messages from selectedBusinessId are sent rows: posts
     * give 2, the rest 1. Otherwise a full-screen-theme image gives 4, a post 5, anything else 3.
     * The sender checks come first, so a sent image never gets type 4.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].message?.let { message ->
            when {
                message.from?.id == selectedBusinessId && message.type == JMessage.TYPE_POST -> 2
                message.from?.id == selectedBusinessId -> 1
                message.type == JMessage.TYPE_IMAGE && message.theme == JMessage.THEME_FULL_SCREEN_MESSAGE -> 4
                message.type == JMessage.TYPE_POST -> 5
                else -> 3
            }
        } ?: 0
    }

    /**
     * The null check means audioFocusListener is only touched once startPlayback has assigned it.
     */
    fun stopPlayback() {
        if (mediaPlayer != null) {
            releasePlayer()
            audioFocusListener.abandonFocus()
        }
    }

    /**
     * Resets the tracked row before dropping the player, then clears playingMessageId so no row
     * matches on its next bind; it serves as the focus listener's onCompleted callback and as the
     * cleanup after a failed setup.
     */
    private fun releasePlayer() {
        currentHolder?.let { holder ->
            resetHolder(holder)
        }
        mediaPlayer?.run {
            // MediaPlayer.stop() throws when the player is not yet prepared, for example when
            // released while loading; runCatching absorbs that so release() still runs.
            runCatching { stop() }
            release()
        }
        mediaPlayer = null
        playingMessageId = ""
    }

    /**
     * Same message: pauses or resumes the existing player and refreshes the icon and tick loop.
     * New message: the old player is released, its row is reset, and a new player is prepared for
     * audioUrl.
     */
    fun togglePlayback(audioUrl: String, holder: ChatMessageHolder) {
        if (holder.messageId == playingMessageId) {
            // Same message - pause/play existing player
            mediaPlayer?.run {
                if (isPlaying) {
                    pause()
                } else {
                    start()
                }
            }
            updatePlaybackUi()
        } else {
            // Different message - start new playback
            playingMessageId = holder.messageId
            mediaPlayer?.run {
                // currentHolder still points at the old row here, so it is reset before being
                // replaced below.
                currentHolder?.let { resetHolder(it) }
                release()
            }
            currentHolder = holder
            startPlayback(audioUrl)
        }
    }

    /**
     * Preparing state: the waveform is disabled, the play icon is hidden but keeps its space, and
     * the progress bar is shown.
     */
    private fun showLoadingState() {
        getWaveformSeekBar(currentHolder)?.isEnabled = false
        getPlayIconView(currentHolder)?.visibility = View.INVISIBLE
        getProgressView(currentHolder)?.visibility = View.VISIBLE
    }

    /**
     * Only resetting the tracked row cancels pending ticks; resetting any other row leaves the
     * loop for the playing row running.
     */
    private fun resetHolder(holder: RecyclerView.ViewHolder?) {
        if (holder == currentHolder) {
            handler.removeMessages(1845)
        }
        getWaveformSeekBar(holder)?.isEnabled = false
        getWaveformSeekBar(holder)?.progress = 0
        getPlayIconView(holder)?.text = context?.getDynamicString(R.string.icon_play_circle)
        getPlayIconView(holder)?.visibility = View.VISIBLE
        getProgressView(holder)?.visibility = View.GONE
    }

    private fun updatePlaybackUi() {
        getWaveformSeekBar(currentHolder)?.setProgressByDuration(mediaPlayer?.currentPosition,mediaPlayer?.duration)
        getWaveformSeekBar(currentHolder)?.isEnabled = true
        getPlayIconView(currentHolder)?.visibility = View.VISIBLE
        getProgressView(currentHolder)?.visibility = View.GONE
        // While playing, the pause icon is shown and the first tick is posted 100 ms ahead;
        // otherwise ticks are cancelled and the play icon is shown, so pausing ends the loop.
        if (mediaPlayer?.isPlaying == true) {
            getPlayIconView(currentHolder)?.text = context?.getDynamicString(R.string.icon_pause_circle)
            handler.sendEmptyMessageDelayed(1845,100)
        } else {
            handler.removeMessages(1845)
            getPlayIconView(currentHolder)?.text = context?.getDynamicString(R.string.icon_play_circle)
        }
    }

    /**
     * prepareAsync() loads the URL's data off the calling thread; the prepared callback starts it.
     */
    private fun startPlayback(audioUrl: String) {
        // Set before the spinner is shown, so a rebind during preparation also gets the spinner
        // through updateHolderState.
        isVoicePlaying = true
        showLoadingState()
        try {
            mediaPlayer = MediaPlayer()
            // Created for each player, so focus changes reach the current one.
            if (::audioFocusListener.isInitialized) {
                audioFocusListener.abandonFocus()
            }
            // The listener gets this player and releasePlayer as its onCompleted callback, and it
            // is also registered as the player's completion listener below.
            audioFocusListener = AudioFocusListener(
                player = mediaPlayer!!,
                onCompleted = { releasePlayer() }
            )
            // Audio attributes need API 21; older devices use the stream-type call instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                mediaPlayer?.setAudioAttributes(audioAttributes)
            } else {
                mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            mediaPlayer?.setDataSource(audioUrl)
            mediaPlayer?.setOnCompletionListener(audioFocusListener)
            mediaPlayer?.setOnPreparedListener {
                // Runs once preparation finishes. Playback starts when focus is granted and also
                // when the request fails; any other result leaves the player prepared but not
                // started, with isVoicePlaying still true.
                when (AudioFocusHelper.requestAudioFocus(audioFocusListener, context!!)) {
                    AudioManager.AUDIOFOCUS_REQUEST_FAILED, AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                        isVoicePlaying = false
                        mediaPlayer?.start()
                        updatePlaybackUi()
                    }
                }
            }
            mediaPlayer?.prepareAsync()

        } catch (e: Exception) {
            // A failed setup is logged, the player is released and the row is reset.
            e.printStackTrace()
            // Cleared before releasePlayer so a later rebind does not show the spinner for a
            // message that will not load.
            isVoicePlaying = false
            releasePlayer()
        }
    }

    /**
     * Forwards actions, such as those from received rows after the fragment is popped, to
     * actionCoordinator.
     */
    override fun handleAction(action: JAction) {
        actionCoordinator.handleAction(action)
    }

    /**
     * Progress tick for code 1845: shows the pause icon, moves the waveform forward when the
     * player is ahead of it, and re-posts itself until resetHolder or a non-playing
     * updatePlaybackUi removes the code.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == 1845) {
            getPlayIconView(currentHolder)?.text = context?.getDynamicString(R.string.icon_pause_circle)
            // A null player reads as position 0.
            val position = mediaPlayer?.currentPosition?:0
            val positionMessage = "mediaPlayer?.currentPosition: ${mediaPlayer?.currentPosition}"
            if (AppConfig.isLoggingEnabled()) {
                logLongMessage(
                    "wave-test::" + VoiceMessageAdapter::class.java.simpleName,
                    positionMessage
                )
            }
            // The bar's value, as returned by getProgressByDuration, is compared directly with the
            // player position below; a missing bar gives 0.
            val progress:Int=getWaveformSeekBar(currentHolder)?.getProgressByDuration(mediaPlayer?.duration)?:0
            // The bar is written only when the player has moved past it, so a tick never moves it
            // backward.
            if(position>progress) {
                getWaveformSeekBar(currentHolder)?.setProgressByDuration(position,mediaPlayer?.duration)
                val progressMessage = "mediaPlayer?.currentPositionByInt: ${getWaveformSeekBar(currentHolder)?.progress}"
                if (AppConfig.isLoggingEnabled()) {
                    logLongMessage(
                        "wave-test::" + VoiceMessageAdapter::class.java.simpleName,
                        progressMessage
                    )
                }
            }
            // Re-posted on every tick, so the loop runs until a reset or a paused updatePlaybackUi
            // removes it.
            handler.sendEmptyMessageDelayed(1845,200)
            return true
        }
        // Returning false lets the Handler's own handleMessage deal with other codes.
        return false
    }
}
