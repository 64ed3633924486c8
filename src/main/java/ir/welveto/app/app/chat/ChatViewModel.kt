/*
 * Holds the message list for one chat screen and turns user actions into repository calls.
 * Outgoing text, location, post and media messages are added to the list before they are sent.
 * Their sentAt time in milliseconds, as a string, is the key later used to mark, remove or resend
 * them. Server pages arrive through addReceivedMessages, which inserts date header rows and,
 * depending on latestSentAt, either replaces the list or prepends to it. The result live data come
 * from chatRepo after the init block has called prepare(), and sendResult is set to true after
 * each dispatch.
 */
package ir.welveto.app.app.chat

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.AudioLevelRecorder
import ir.welveto.app.helpers.WaveformSampler
import ir.welveto.app.helpers.dayOfMonth
import ir.welveto.app.helpers.monthIndex
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.helpers.toDynamicCalendarDate
import ir.welveto.app.models.JBot
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JChatMessage
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JFrom
import ir.welveto.app.models.JMediaInfo
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResDialog
import ir.welveto.app.models.response.JResMessage
import ir.welveto.app.util.toFile
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.BotViewModel
import ir.welveto.app.viewmodel.BusinessViewModel
import ir.welveto.app.viewmodel.DialogRepository
import ir.welveto.app.viewmodel.DialogViewModel
import java.util.Date

open class ChatViewModel(
    application: Application,
    val globalRepo: DialogRepository,
    val chatRepo: DialogViewModel,
    private val businessRepo: BusinessViewModel,
    private val botRepo: BotViewModel,
    val userRepo: AppRepository
) : BaseViewModel(application) {

    /**
     * This block runs before the property initializers below it, so messagesResult and the other
     * result fields read chatRepo's live data only after prepare() has run.
     */
    init {
        chatRepo.prepare()
    }

    var initialized: Boolean = false
    /**
     * Mixes date header rows (message null, date set) with message rows. Older pages are inserted
     * at index 0, and outgoing messages are appended at the end.
     */
    var messages = arrayListOf<JChatMessage>()
        private set
    var chatId: String? = null
    var chatType: Int? = null

    var bot: JBot? = null
    var business: JBusiness? = null


    /**
     * Holds the row count of the last prepended batch, header rows included. It is reset to zero
     * when addReceivedMessages replaces the whole list, and getNumberOfNew reads it.
     */
    private var newMessageCount = 0

    var oldestSentAt: Date? = null
    /**
     * While this is null, addReceivedMessages replaces the list instead of prepending and
     * hasNoOwnMessages can return true. fetchNewerMessages passes it to loadMessages as it is.
     */
    var latestSentAt: Date? = null
    /**
     * Attached to every message built by sendMessage or sendMedia, and not reset here after
     * sending.
     */
    var replyTo: JMessage? = null
    var post: JPost? = null

    var empty: Boolean = false
        private set

    var pendingDate: Date? = null

    var forwarding: Boolean = false
    var blocked: Boolean = false
    var syncing: Boolean = false
    var draftText: String = ""

    var draftCaption: String = ""
    /**
     * Read from shared preferences once, when the view model is created.
     */
    var safePaymentDisabled: Boolean = getKoin().get<MySharedPref>().getSafePaymentDisable()
    /**
     * Holds failed rows between a call to collectFailedMessages and a call to mergeFailedMessages.
     */
    private var failedMessages = arrayListOf<JChatMessage>()
    var levelRecorder: AudioLevelRecorder? = null


    var messagesResult: MutableLiveData<JResponse<JResMessage>> = chatRepo.messagesLiveData
        private set
    var dialogsResult: MutableLiveData<JResponse<JResDialog>> = chatRepo.dialogCreateLiveData
        private set
    var businessDialogsResult: MutableLiveData<JResponse<JResDialog>> = chatRepo.editLiveData
        private set
    /**
     * Set to true after each text or media dispatch and by addMessageAndNotify. Nothing here sets
     * it to false.
     */
    var sendResult = MutableLiveData<Boolean>()
        private set


    /**
     * False once latestSentAt is set and for every chatType but JDialog.BROADCAST. For a broadcast,
     * true when no entry's sender id equals the current business id.
     */
    fun hasNoOwnMessages(): Boolean {
        if (latestSentAt != null) return false
        if (chatType == JDialog.BROADCAST) {
            val business = globalRepo.helper.business
            val businessId = business?.id
            return messages.all { it.message?.from?.id != businessId }
        }
        return false
    }

    fun hasReplyTo(): Boolean = replyTo != null

    fun hasPost(): Boolean = post != null

    fun hasBot(): Boolean = bot != null

    /**
     * Matches rows by server id and puts a new row wrapper at the same index. Only the first match
     * is replaced, and the method returns false when no row has that id.
     */
    fun replaceMessage(message: JMessage): Boolean {
        messages.forEachIndexed { index, chatMessage ->
            if (chatMessage.message?.id == message.id) {
                messages[index] = JChatMessage(message = message)
                return true
            }
        }
        return false
    }

    /**
     * Compares sentAt in milliseconds as a string, the same key the send methods pass to the
     * repository, so a sentAt of 1500 ms matches "1500". Every matching row is flagged, while
     * header rows turn into "null" and so never match a real timestamp.
     */
    fun markFailedByTimestamp(timestamp: String) {
        messages.forEach {
            val time = it.message?.sentAt?.time

            if (time.toString() == timestamp)
                it.message?.hasFailedSending = true
        }

    }

    /**
     * The message is appended to the list before the repository call. Its sentAt, taken from the
     * new Date, is the key later used to mark, remove or resend it.
     */
    fun sendMessage(messageText: String = "", data: LocationData? = null) {


        // A post with a non-blank id wins over location; anything else is plain text.
        val messageType = if (post?.id?.isNotBlank() == true) {
            JMessage.TYPE_POST
        } else if (data != null) {
            JMessage.TYPE_LOCATION
        } else JMessage.TYPE_TEXT

        val messageTime = Date()
        val message = JMessage(
            messageType,
            messageText,
            messageTime,
            JFrom(globalRepo.business?.id),
            replyTo,
            post,
            data
        )


        messages.add(JChatMessage(message = message))
        sendTextMessage(message)
    }

    /**
     * Sends text, location and post messages alike. chatId falls back to an empty string, and the
     * message must carry a type and a sentAt or the !! throws.
     */
    private fun sendTextMessage(message: JMessage) {

        val chatId = chatId ?: ""
        val text = message.text
        val type = message.type!!
        val data = message.localLocationData
        val replyToId = message.replyTo?.id ?: ""
        val postId = message.post?.id
        val postText = message.post?.text
        val sentAtTimeStamp = message.sentAt!!.time.toString()

        chatRepo.sendMessage(
            chatId,
            text,
            data,
            type,
            replyToId,
            postId,
            postText,
            sentAtTimeStamp
        )
        sendResult.value = true
    }


    /**
     * Nothing is sent, and sendResult is left unchanged, when the message has no local path or
     * toFile returns null.
     */
    private fun sendMediaMessage(message: JMessage) {


        val path = message.localMediaPath
        path?.let {
            val file = it.toFile()
            file?.let {


                val mediaInfo = message.localMediaInfo
                // Non-empty voice metrics are reduced to 100 samples by WaveformSampler before
                // upload. Null or empty metrics are passed on unchanged.
                val metrics = if (
                    mediaInfo?.voiceMetrics?.isNotEmpty() == true
                ) {
                    val metrics = message.localMediaInfo?.voiceMetrics!!
                    WaveformSampler.downsample(metrics, 100)
                } else {
                    message.localMediaInfo?.voiceMetrics
                }


                val chatId = chatId ?: ""
                val type = message.type!!
                val time = message.sentAt!!.time.toString()
                val replyToId = message.replyTo?.id ?: ""
                chatRepo.sendFileMessage(
                    file,
                    chatId,
                    type,
                    time,
                    replyToId,
                    metrics
                )
                sendResult.value = true
            }
        }
    }


    /**
     * Does nothing for a null or blank chatId. Otherwise it reports pendingDate to chatRepo and
     * marks the dialog read in globalRepo, so pendingDate must be set before the call.
     */
    fun markSeen() {
        if (!chatId.isNullOrBlank()) {
            chatRepo.markSeen(chatId!!, pendingDate!!)

            globalRepo.markDialogRead(chatId!!)
        }
    }

    /**
     * Reverses a server page and puts a date header before each message whose month or day differs
     * from the one before. For example, messages dated the 3rd, 3rd and 4th become header,
     * message, message, header, message. The method returns true when the existing top header was
     * removed.
     */
    fun addReceivedMessages(messageArray: ArrayList<JMessage>): Boolean {

        val receivedMessages = ArrayList<JMessage>()
        receivedMessages.addAll(messageArray.reversed())
        val mesArray = ArrayList<JChatMessage>()
        var droppedDate: Date? = null
        var datePushedOver = false
        // A date header goes before every message whose day differs from the previous one.
        for (i in 0 until receivedMessages.size) {
            val message = receivedMessages[i]
            val date: Date? = message.createdAt

            if (droppedDate == null || (
                        droppedDate.monthIndex != date?.monthIndex ||
                                droppedDate.dayOfMonth != date?.dayOfMonth
                        )
            ) {
                droppedDate = date
                val displayDate = date?.toDynamicCalendarDate(getAppContext())

                mesArray.add(JChatMessage(null, displayDate))
            }


            mesArray.add(JChatMessage(message, null))
        }
        // The current top header is dropped when it shows the same day as the last new message.
        if (
            this.messages.size > 0 &&
            this.messages[0].date != null &&
            mesArray[mesArray.size - 1].message != null
        ) {
            val topDate = this.messages[0].date
            val bottomMes = mesArray[mesArray.size - 1].message
            val bottomDate = bottomMes?.createdAt?.toDynamicCalendarDate(getAppContext())


            // The comparison is on month names and on the day of the first message under the top header.
            if (topDate?.getMonthName() == bottomDate?.getMonthName() &&
                this.messages.getOrNull(1)?.message?.createdAt?.dayOfMonth == bottomMes?.createdAt?.dayOfMonth
            ) {
                datePushedOver = true
                this.messages.removeAt(0)
            }

        }

        when {

            // Without a latestSentAt, the batch becomes the whole list. Otherwise it is prepended,
            // and newMessageCount counts its rows, headers included.
            latestSentAt == null -> {
                this.messages.clear()
                this.messages.addAll(mesArray)
                newMessageCount = 0
            }
            else -> {

                this.messages.addAll(0, mesArray)
                newMessageCount = mesArray.size
            }
        }


        return datePushedOver

    }

    /**
     * Builds the outgoing media message with the helper's audio source and output format, then
     * appends it before the upload. The file path is checked only inside sendMediaMessage.
     */
    fun sendMedia(type: Int, filePath: String?, metrics: ArrayList<Float>?) {
        val source = globalRepo.helper.audioSource
        val format = globalRepo.helper.outputFormat
        val info = JMediaInfo(source, format, voiceMetrics = metrics)
        val sentAt = Date()

        val message = JMessage(
            type,
            JFrom(globalRepo.business?.id),
            filePath,
            info,
            replyTo, sentAt
        )


        this.messages.add(JChatMessage(message, null))


        sendMediaMessage(message = message)
    }

    private fun dispatchMedia(message: JMessage) {
        sendMediaMessage(message)
    }

    private fun dispatchText(message: JMessage) {
        sendTextMessage(message)
    }

    fun addMessage(message: JMessage) {
        messages.add(JChatMessage(message))
    }

    /**
     * Appends the row like appendMessage, and also sets sendResult to true.
     */
    fun addMessageAndNotify(message: JMessage) {
        messages.add(messages.size, JChatMessage(message = message))
        sendResult.value = true
    }

    /**
     * Passes chatId, or an empty string, and the cursor to chatRepo.muteDialog, then returns the
     * live data it gives back.
     */
    fun fetchMessages(): MutableLiveData<ApiResult<Any>> {

        // Only the first load, with no oldestSentAt, sends the current time. Later calls pass
        // oldestSentAt.
        val lastSentAt = oldestSentAt ?: Date()

        return chatRepo.muteDialog(
            chatId ?: "",
            lastSentAt
        )


    }

    /**
     * Keeps only rows whose message reports isSendingFailed, so header rows drop out because their
     * message is null. mergeFailedMessages then appends these rows to the end of messages and
     * empties the holder.
     */
    fun collectFailedMessages() {
        failedMessages.clear()
        failedMessages =
            arrayListOf(*messages.filter { it.message?.isSendingFailed() == true }.toTypedArray())

    }

    fun mergeFailedMessages() {
        messages.addAll(failedMessages)
        failedMessages.clear()
    }

    /**
     * Finds rows by the sentAt millisecond key, clears their failed flag and resends the last
     * match. Media goes through sendMediaMessage and everything else through sendTextMessage, and
     * nothing is sent when no row matches.
     */
    fun resendFailedMessage(message: JMessage) {

        var foundMessage: JMessage? = null
        val time = message.sentAt?.time

        messages.forEach {

            if (it.message?.sentAt?.time.toString() == time.toString()) {
                foundMessage = it.message
                it.message?.hasFailedSending = false
            }

        }

        if (foundMessage != null) {
            with(foundMessage!!) {
                if (isMedia())
                    dispatchMedia(this)
                else
                    dispatchText(this)
            }
        }
    }


    /**
     * Builds a new list without the rows whose sentAt string equals timestamp and assigns it to
     * messages. Any reference to the previous list still holds the removed rows, and header rows
     * stay because they turn into "null".
     */
    fun removeMessagesByTimestamp(timestamp: String) {
        messages = arrayListOf<JChatMessage>(
        ).apply {
            addAll(messages.filter {
                (it.message?.sentAt?.time).toString() != timestamp
            })
        }
    }

    /**
     * Returns right after the first removal, which ends the forEach before the changed list is
     * iterated again.
     */
    fun removeMessageById(messageId: String): Boolean {
        messages.forEach {
            if (it.message?.id == messageId) {
                messages.remove(it)
                return true
            }
        }
        return false
    }

    /**
     * latestSentAt may be null and is passed to loadMessages as it is.
     */
    fun fetchNewerMessages() {
        chatRepo.loadMessages(chatId ?: "", latestSentAt)
    }

    /**
     * Skipped for a null or blank chatId. The local list is not changed here; removeMessageById
     * handles that.
     */
    fun deleteMessage(messageId: String) {
        if (!chatId.isNullOrBlank())
            chatRepo.removeMessage(chatId!!, messageId)
    }

    fun getNumberOfNew(): Int = newMessageCount

    /**
     * Both null and 0 mean empty, so setEmpty(3) sets empty to false.
     */
    fun setEmpty(data: Int?) {
        this.empty = (data ?: 0) == 0
    }

    fun appendMessage(message: JMessage) {
        messages.add(messages.size, JChatMessage(message = message))
    }

    fun closeSafePaymentBanner() {
        chatRepo.closeSafePaymentBanner()
    }

    /**
     * Requests the opposite of the current blocked flag, using an empty id when bot is null.
     * blocked itself is not changed here, and toggleBusinessBlock works the same way for business.
     */
    fun toggleBotBlock(): MutableLiveData<ApiResult<Any>> {
        return botRepo.blockBot(bot?.id ?: "", !blocked)
    }

    fun toggleBusinessBlock(): MutableLiveData<ApiResult<Any>> {
        return businessRepo.blockBusiness(business?.id ?: "", !blocked)
    }

    fun fetchChatDetails() {
        chatRepo.sendTyping(chatId ?: "")
    }

    fun refreshChatInfo() {
        chatRepo.loadDialogInfo(chatId ?: "")
    }


}
