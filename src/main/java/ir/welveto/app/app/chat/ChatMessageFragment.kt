/*
 * Shows one chat conversation backed by ChatViewModel. resetShowcase copies the dialog id, type
 * and post from the arguments into the view model, then builds the list and input and registers
 * the LiveData observers. After each change to viewModel.messages, refreshList copies that list
 * into the adapter. A send is matched back through its response tag, which is the entry's sentAt
 * time: success swaps the waiting entry for the server message, and failure marks it failed. One
 * main-thread handler drives both the alternating toolbar subtitle and the 100 ms sampling of the
 * recording level, and onDestroyView cancels the subtitle cycle and any open recording.
 */
package ir.welveto.app.app.chat

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidisland.ezpermission.EzPermission
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.FragmentActionHandler
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.chat.auth.ChatSuggestionMapper
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.components.widgets.smartrecyclerview.SmartRecyclerView
import ir.welveto.app.app.createpost.SinglePostFragment
import ir.welveto.app.app.business.map.BusinessMapFragment
import ir.welveto.app.app.events.media.CameraGalleryPicker
import ir.welveto.app.app.safepayment.SafePaymentFragment
import ir.welveto.app.app.scenarios.location.LocationSelectActivity
import ir.welveto.app.helpers.AudioLevelRecorder
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.NotificationHelper
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.chat.JSuggestion
import ir.welveto.app.models.response.JResDialog
import ir.welveto.app.models.response.JResMessage
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.io.File
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

/** The chat's mode is its dialog type: 0 private, 2 broadcast. */
val ChatViewModel.chatMode: Int?
    get() = chatType

/**
 * Implements MessageMenuListener, so the adapter's long-press menu reports its choices to
 * onMenuItemClicked.
 */
class ChatMessageFragment : BaseFragment(), MessageMenuListener {

    /**
     * Created on first access through Koin, so flags such as initialized, syncing and latestSentAt
     * live in the view model rather than in the view.
     */
    val viewModel: ChatViewModel by lazy {
        getViewModel<ChatViewModel>()
    }

    /**
     * Null until setupRecycler runs; initViews uses this to tell a reused fragment from a new one.
     */
    private var adapter: VoiceMessageAdapter? = null
    /**
     * Second toolbar subtitle, filled by bindInfo from the last-seen text of the latest page.
     */
    private var lastSeenText: String = ""
    /**
     * Non-null while a subtitle cycle is scheduled, which stops startSubtitles from posting a
     * second one; onDestroyView resets it.
     */
    var subtitleRunnable: Runnable? = null
    /**
     * Main-looper handler shared by the subtitle cycle and levelRunnable, so both run on the UI
     * thread.
     */
    val subtitleHandler = Handler(Looper.getMainLooper())
    /**
     * Set only while a recording is open; stopVoiceRecording releases it and sets it back to null.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Path of the file being recorded, set only after start() succeeds.
     */
    private var voicePath: String? = null
    /**
     * Samples the recording level and reposts itself every 100 ms until stopVoiceRecording removes
     * it from subtitleHandler.
     */
    private val levelRunnable: Runnable = object : Runnable {
        override fun run() {
            viewModel.levelRecorder?.sample()
            subtitleHandler.postDelayed(this, 100)
        }
    }

    companion object {
        /**
         * Every key stored here is read back by resetShowcase or getChatSubTitle; with the default
         * empty title there is no first subtitle, so no alternation starts.
         */
        fun newInstance(
            dialogId: String,
            dialogType: Int,
            dialogTitle: String = "",
            post: JPost? = null,
            suggestions: ArrayList<JSuggestion>? = null
        ) = ChatMessageFragment().apply {
            arguments = Bundle().apply {
                putString("bundle_key_dialog_id", dialogId)
                putInt("bundle_key_dialog_type", dialogType)
                putString("bundle_key_dialog_title", dialogTitle)
                putParcelable("bundle_key_post", post)
                putParcelableArrayList("bundle_key_suggestions", suggestions)
            }
        }

        /**
         * Same as the first factory but with no post attached.
         */
        fun newInstance(dialogId: String, dialogType: Int, dialogTitle: String, dialogSuggestions: ArrayList<JSuggestion>?) =
            newInstance(dialogId, dialogType, dialogTitle, null, dialogSuggestions)
    }

    /**
     * Goes through view!!, so it may only be called while the fragment has a view; otherwise it
     * throws.
     */
    private fun <T : View> find(id: Int): T = view!!.findViewById(id)

    override fun getLayoutId(): Int = R.layout.fragment_chat_message

    override fun getScreenNameRes(): Int = R.string.screen_chat

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // A reused view restarts the subtitle cycle stopped in onDestroyView.
        if (adapter != null) startSubtitles()
    }

    /**
     * The setup order matters: the view model gets the arguments before the adapter and observers
     * use them. Only the first time is a page requested; later the kept messages are redrawn.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        viewModel.chatId = arguments?.getString("bundle_key_dialog_id")
        // getInt gives 0 for a missing key; chatType is null only when there are no arguments.
        viewModel.chatType = arguments?.getInt("bundle_key_dialog_type")
        viewModel.post = arguments?.getParcelable("bundle_key_post")
        setupRecycler()
        setupInput()
        showSuggestions(arguments?.getParcelableArrayList("bundle_key_suggestions"))
        showReplyBar()
        observeMessages()
        observeSend()
        if (!viewModel.initialized) {
            viewModel.initialized = true
            makeVisible(find<ConstraintLayout>(R.id.transparent_progress_layout_container))
            loadMore()
        } else refreshList()
    }

    private fun setupRecycler() {
        val recycler = find<SmartRecyclerView>(R.id.recyclerView)
        // stackFromEnd fills the list from the bottom, so the newest messages sit next to the
        // input.
        recycler.layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
        // Gets an empty string when the global repository holds no business.
        adapter = VoiceMessageAdapter(this, context, arrayListOf(), viewModel.globalRepo.business?.id ?: "",
            actionCoordinator = FragmentActionHandler(this))
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Older pages are asked for once the top of the list is reached.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) loadMore()
            }
        })
    }

    private fun setupInput() {
        val input = find<EditText>(R.id.message_edit_text)
        find<TextView>(R.id.btn_send).setOnClickListener {
            val text = input.text.toString().trim()
            // A send is allowed with empty text when a post is attached.
            if (text.isNotEmpty() || viewModel.hasPost()) {
                sendText(text)
                input.setText("")
            }
        }
        find<TextView>(R.id.btn_voice).setOnClickListener {
            // The permission result goes to PermissionResultCallback, which holds the fragment
            // only through a WeakReference.
            EzPermission.with(requireContext())
                .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request(PermissionResultCallback(WeakReference(this)))
        }
        // A photo from the camera or the gallery is sent as an image message (LAST_PHOTO_PATH_INIT),
        // a place picked on the location picker as a location message (OPEN_LOCATION_PICKER).
        find<TextView>(R.id.btn_attach).setOnClickListener {
            // Kept in the base class field eventListener, which keeps the picker referenced after
            // this listener returns.
            eventListener = CameraGalleryPicker(this)
            eventListener?.checkPermissionAndDisplayMediaSelection(null, true)
        }
        // Blocks the other side, or unblocks it when it is blocked: the bot through /bot/block, a business through /business/block.
        find<TextView>(R.id.btn_block).setOnClickListener {
            (if (viewModel.hasBot()) viewModel.toggleBotBlock() else viewModel.toggleBusinessBlock()).observe(this, Observer {
                if (it is ApiResult.Success) {
                    // The local flag flips only after the server confirms, and the input bar and
                    // button label follow it.
                    viewModel.blocked = !viewModel.blocked
                    showBlocked()
                } else if (it is ApiResult.Error) showSnackbar(it.message)
            })
        }
        find<TextView>(R.id.btn_voice_send).setOnClickListener { stopVoiceRecording(true) }
        find<TextView>(R.id.btn_voice_cancel).setOnClickListener { stopVoiceRecording(false) }
        // Closing the reply bar drops both the reply target and the attached post.
        find<TextView>(R.id.btn_reply_close).setOnClickListener {
            viewModel.replyTo = null
            viewModel.post = null
            showReplyBar()
        }
    }

    /**
     * The reply target and post are cleared after the send, so each one goes with a single
     * message.
     */
    private fun sendText(text: String) {
        viewModel.sendMessage(text)
        viewModel.replyTo = null
        viewModel.post = null
        showReplyBar()
    }

    private fun showReplyBar() {
        // When both exist, the reply target's text is shown instead of the post's.
        val text = viewModel.replyTo?.text ?: viewModel.post?.text
        find<TextView>(R.id.tv_reply_text).text = text ?: ""
        if (viewModel.hasReplyTo() || viewModel.hasPost()) makeVisible(find<LinearLayout>(R.id.cvg_reply))
        else gone(find<LinearLayout>(R.id.cvg_reply))
    }

    /**
     * Tapping a tag sends its name as a message, then calls this again with null, which passes an
     * empty list and clears the tags.
     */
    private fun showSuggestions(suggestions: ArrayList<JSuggestion>?) {
        val tags = ChatSuggestionMapper(this).toTags(suggestions ?: arrayListOf())
        find<MyTagView>(R.id.tag_suggestions).updateTags(tags, false, tagViewColor = TagViewColorData()) {
            sendText(tags[it].name)
            showSuggestions(null)
        }
    }

    /**
     * syncing blocks a second request while one is in flight, and once setEmpty has set empty,
     * paging stops.
     */
    private fun loadMore() {
        if (viewModel.syncing || viewModel.empty) return
        viewModel.syncing = true
        viewModel.fetchNewerMessages()
    }

    private fun observeMessages() {
        // The repository keeps the last page of any dialog, so it is cleared before observing.
        viewModel.messagesResult.value = null
        viewModel.messagesResult.observe(this, Observer { response ->
            val result = response?.result ?: return@Observer
            viewModel.syncing = false
            gone(find<ConstraintLayout>(R.id.transparent_progress_layout_container))
            val page = result.data ?: arrayListOf()
            // No cursor yet means this is the first page of the session.
            val firstPage = viewModel.latestSentAt == null
            bindInfo(result)
            viewModel.setEmpty(page.size)
            // Only the first page is bracketed by collectFailedMessages before it is added and
            // mergeFailedMessages after; later pages skip both.
            if (firstPage) viewModel.collectFailedMessages()
            if (page.isNotEmpty()) viewModel.addReceivedMessages(page)
            if (firstPage) viewModel.mergeFailedMessages()
            // Pages come newest first, so the last entry is the cursor for the next older page.
            page.lastOrNull()?.createdAt?.let { viewModel.latestSentAt = it }
            refreshList()
            // The first page scrolls to the bottom and marks the newest message, which is the
            // first entry, as seen. Older pages instead keep the view at index getNumberOfNew().
            if (firstPage) {
                scrollToEnd()
                markSeen(page.firstOrNull()?.createdAt)
            } else {
                (find<SmartRecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(viewModel.getNumberOfNew(), 0)
            }
        })
        // Only results that carry a tag are used; the list is redrawn only when an entry with that
        // id was found and removed.
        viewModel.chatRepo.dialogLiveData.observe(this, Observer {
            // A removal result carries the removed message id as its tag.
            val id = it?.tag ?: return@Observer
            if (viewModel.removeMessageById(id)) refreshList()
        })
        // Cleared before observing so that a seen result left from earlier is not applied again.
        viewModel.chatRepo.seenLiveData.value = null
        viewModel.chatRepo.seenLiveData.observe(this, Observer {
            it?.result?.let { response ->
                EventBusPoster.decreaseDialogNews(viewModel.userRepo.appContainer.business?.id ?: "", response.seen)
                if (!viewModel.chatId.isNullOrBlank()) {
                    // Records this dialog in appHelper.dialogs under its id.
                    val dialog = JDialog(viewModel.chatId!!, 0)
                    appHelper.dialogs.put(dialog.id, dialog)
                }
            }
        })
    }

    private fun observeSend() {
        viewModel.sendResult.observe(this, Observer {
            refreshList()
            scrollToEnd()
        })
        // Shared by the private and business dialog results. For example, an entry sent at time
        // 1234 ms waits under the tag "1234"; an entry with no sentAt gives the string "null".
        val onSent = Observer<JResponse<JResDialog>> { response ->
            val tag = response?.tag ?: return@Observer
            // Only results for entries still waiting in this chat are applied.
            if (viewModel.messages.none { it.message?.sentAt?.time.toString() == tag }) return@Observer
            val message = response.result?.dialog?.lMsg
            // A non-success code, or a success with no last message, leaves the entry in place
            // marked as failed.
            if (response.code != JResponse.SUCCESS_CODE || message == null) {
                viewModel.markFailedByTimestamp(tag)
            } else {
                // The waiting entry is dropped by its timestamp, then the server message replaces
                // an entry with the same identity or is appended.
                viewModel.removeMessagesByTimestamp(tag)
                if (!viewModel.replaceMessage(message)) viewModel.appendMessage(message)
            }
            refreshList()
        }
        viewModel.dialogsResult.observe(this, onSent)
        viewModel.businessDialogsResult.observe(this, onSent)
    }

    /**
     * Fields that are null in the result keep their earlier values in the view model.
     */
    private fun bindInfo(result: JResMessage) {
        result.isBlocked?.let { viewModel.blocked = it }
        result.secondBusiness?.let { viewModel.business = it }
        result.secondBot?.let { viewModel.bot = it }
        showBlocked()
        find<MyTextView>(R.id.toolbar_title).text = viewModel.business?.name ?: viewModel.bot?.name ?: ""
        viewModel.business?.let {
            find<MyTextView>(R.id.toolbar_title).setOnClickListener(BusinessClickListener(it, this))
            find<ImageView>(R.id.chat_audience_image).setOnClickListener(BusinessLinkClickListener(it, this))
        }
        // Without a context the earlier last-seen text stays.
        context?.let { lastSeenText = result.getLastSeenText(it) }
        startSubtitles()
        val safePayment = find<LinearLayout>(R.id.cvg_safe_payment)
        // The banner shows only when the server offers safe payment and it has not been dismissed
        // in this view model.
        if (result.safePaymentAvailable == true && !viewModel.safePaymentDisabled) {
            makeVisible(safePayment)
            find<TextView>(R.id.tv_safe_payment_title).text = result.safePaymentTitle ?: ""
            safePayment.setOnClickListener {
                push(SafePaymentFragment.newInstance(viewModel.chatId ?: "", result.safePaymentTerms ?: ""))
            }
            find<TextView>(R.id.btn_safe_payment_close).setOnClickListener {
                viewModel.safePaymentDisabled = true
                viewModel.closeSafePaymentBanner()
                gone(safePayment)
            }
        } else gone(safePayment)
    }

    /** A blocked conversation, or a bot that takes no messages, has no input. */
    private fun showBlocked() {
        if (viewModel.blocked || viewModel.bot?.chatAvailable == false) gone(find<LinearLayout>(R.id.cvg_input))
        else makeVisible(find<LinearLayout>(R.id.cvg_input))
        find<TextView>(R.id.btn_block).text = getLocalizedString(if (viewModel.blocked) R.string.chat_unblock else R.string.chat_block)
    }

    /**
     * Shows the dialog title, or the last-seen text when the title is blank. The alternating cycle
     * starts after 7000 ms, and only when no cycle is running and both texts are present.
     */
    private fun startSubtitles() {
        val subtitle = find<MyLightTextView>(R.id.toolbar_sub_title)
        subtitle.text = getChatSubTitle().ifBlank { getLastSubtitle() }
        // Both texts take turns only when both exist.
        if (subtitleRunnable == null && getChatSubTitle().isNotBlank() && getLastSubtitle().isNotBlank()) {
            subtitleRunnable = SubtitleFadeOutRunnable(this, Ref.BooleanRef())
            subtitleHandler.postDelayed(subtitleRunnable!!, 7000)
        }
    }

    fun getChatSubTitle(): String = arguments?.getString("bundle_key_dialog_title") ?: ""

    fun getLastSubtitle(): String = lastSeenText

    /**
     * Copies the whole message list into the adapter and redraws it all, so each change costs a
     * full rebind.
     */
    private fun refreshList() {
        adapter?.let {
            it.items.clear()
            it.items.addAll(viewModel.messages)
            it.notifyDataSetChanged()
        }
    }

    private fun scrollToEnd() {
        // Posted to the RecyclerView so the scroll runs after the new items are laid out.
        adapter?.let { find<SmartRecyclerView>(R.id.recyclerView).post(ScrollToEndRunnable(it, this)) }
    }

    /**
     * A null date is skipped; pendingDate is stored first because markSeen is called with no
     * arguments.
     */
    private fun markSeen(date: java.util.Date?) {
        if (date == null) return
        viewModel.pendingDate = date
        viewModel.markSeen()
    }

    override fun onMenuItemClicked(action: Int, position: Int) {
        // A position outside the adapter's items, or a row with no message, is ignored.
        val message = adapter?.items?.getOrNull(position)?.message ?: return
        when (action) {
            0 -> {
                viewModel.replyTo = message
                showReplyBar()
            }
            1 -> {
                val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("message", message.text ?: ""))
                showToastRes(R.string.chat_msg_copied)
            }
            2 -> CopySelectionDialog.newInstance(message.text ?: "").show(childFragmentManager, null)
            3 -> {
                viewModel.resendFailedMessage(message)
                refreshList()
            }
            // An entry with no server id exists only locally, so it is removed by its timestamp;
            // entries with an id go through deleteMessage.
            4 -> if (message.id.isNullOrBlank()) {
                viewModel.removeMessagesByTimestamp(message.sentAt?.time.toString())
                refreshList()
            } else viewModel.deleteMessage(message.id)
        }
    }

    /**
     * Writes AAC in an MPEG-4 container to a cache file named by the current time, for example
     * voice_1234.m4a.
     */
    fun runStartVoiceRecording() {
        val helper = viewModel.globalRepo.helper
        helper.audioSource = MediaRecorder.AudioSource.MIC
        helper.outputFormat = MediaRecorder.OutputFormat.MPEG_4
        val file = File(requireContext().cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        try {
            val mediaRecorder = MediaRecorder()
            // The recorder is stored before prepare(), so the failure path can still stop and
            // release it.
            recorder = mediaRecorder
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            // voicePath and the level sampling are set only after start() succeeds.
            voicePath = file.absolutePath
            viewModel.levelRecorder = AudioLevelRecorder(mediaRecorder)
            subtitleHandler.post(levelRunnable)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any setup failure closes the recorder without sending anything.
            stopVoiceRecording(false)
        }
    }

    /**
     * Stops the level sampling and hides the recording panel before stopping the recorder. The
     * file is sent only when send is true and stop() returned normally.
     */
    private fun stopVoiceRecording(send: Boolean) {
        subtitleHandler.removeCallbacks(levelRunnable)
        view?.findViewById<ConstraintLayout>(R.id.voice_rec_container)?.let { gone(it) }
        // stop() throws when nothing usable was recorded; such a file is not sent.
        val recorded = try {
            recorder?.stop()
            recorder != null
        } catch (e: Exception) {
            false
        }
        recorder?.release()
        recorder = null
        // The levels are read before levelRecorder is cleared on the next line.
        if (send && recorded) viewModel.sendMedia(JMessage.TYPE_VOICE, voicePath, viewModel.levelRecorder?.levels)
        viewModel.levelRecorder = null
        voicePath = null
    }

    fun runOpenBusinessDetail(business: JBusiness) {
        push(BusinessDetailFragment.newInstance(business.id ?: ""))
    }

    fun openPostDetail(postId: String) {
        push(SinglePostFragment.newInstance(postId))
    }

    /**
     * A null point opens nothing.
     */
    fun openMapLocation(point: List<Double>?) {
        if (point != null) push(BusinessMapFragment.newInstance(loc = point))
    }

    override fun onStart() {
        super.onStart()
        activity?.applicationContext?.let {
            // Cancels the notification posted under this chat's id, or under an empty id when
            // there is none.
            NotificationHelper.cancelNotification(it, viewModel.chatId ?: "")
        }
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            MessageType.SOCKET_EVENT_NEW_MESSAGE -> {
                // Events for other dialogs, or with no last message, are ignored. The message
                // replaces an entry with the same identity or is appended, and it is then marked
                // as seen.
                val dialog = event.input as? JDialog ?: return
                val message = dialog.lMsg ?: return
                if (dialog.id != viewModel.chatId) return
                if (!viewModel.replaceMessage(message)) viewModel.appendMessage(message)
                refreshList()
                scrollToEnd()
                markSeen(message.createdAt)
            }
            MessageType.SOCKET_EVENT_MESSAGE_REMOVED -> {
                // The Triple carries the removed message id first and new suggestions second.
                val removed = event.input as? Triple<*, *, *> ?: return
                if (viewModel.removeMessageById(removed.first as String)) refreshList()
                (removed.second as? ArrayList<JSuggestion>)?.let { showSuggestions(it) }
            }
            MessageType.OPEN_CHAT_IMAGE_ALBUM -> {
                (event.input as? Pair<*, *>)?.also { indexAndMessages ->
                    push(ImageAlbumFragment.newInstance(indexAndMessages.first as Int, indexAndMessages.second as Collection<JMessage>), true)
                }
            }
            MessageType.SOCKET_EVENT_DIALOG_REMOVED -> {
                // Leaves the screen when the removed dialog is this one.
                if (event.input == viewModel.chatId) pop()
            }
            MessageType.LAST_PHOTO_PATH_INIT -> {
                // The sticky event is removed so it is not delivered again;
                // appHelper.statusMessage is passed as the image path.
                removeSticky(event)
                viewModel.sendMedia(JMessage.TYPE_IMAGE, appHelper.statusMessage, null)
            }
            MessageType.OPEN_LOCATION_PICKER -> {
                removeSticky(event)
                // The location picked in LocationSelectActivity is sent as the message data.
                LocationSelectActivity.start(requireActivity()) { viewModel.sendMessage(data = it) }
            }
            else -> {}
        }
    }

    /**
     * Cancels the subtitle cycle, closes any open recording without sending it and stops adapter
     * playback before the view goes away.
     */
    override fun onDestroyView() {
        subtitleRunnable?.let { subtitleHandler.removeCallbacks(it) }
        subtitleRunnable = null
        if (recorder != null) stopVoiceRecording(false)
        adapter?.stopPlayback()
        super.onDestroyView()
    }
}
