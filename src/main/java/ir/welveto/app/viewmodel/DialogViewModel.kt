/*
 * Exposes chat, dialog and request operations to screens as LiveData. Each method starts a socket
 * call on a new SocketManager or an HTTP call through ApiContext, then writes the outcome into a
 * LiveData field that observers watch. Socket callbacks switch to the main thread with
 * runOnUiThread before setting values. ApiContext callbacks assign values directly, and markSeen
 * uses postValue. Some LiveData fields are fed by more than one outcome of a call, and the dialog
 * DAO is touched only by storeDialogs, which loadDialogs calls.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.MyRoomDatabase
import ir.welveto.app.socket.SocketManager
import ir.welveto.app.api.dialog.lastSeen
import ir.welveto.app.api.dialog.dialogList
import ir.welveto.app.api.dialog.dialogPin
import ir.welveto.app.api.dialog.dialogRemove
import ir.welveto.app.api.dialog.seen
import ir.welveto.app.api.dialog.isTyping
import ir.welveto.app.api.dialog.editDialog
import ir.welveto.app.api.message.acceptBusinessResponse
import ir.welveto.app.api.message.getRequest
import ir.welveto.app.api.message.messageList
import ir.welveto.app.api.message.messageRemove
import ir.welveto.app.api.message.sendMessage
import ir.welveto.app.dao.DialogDao
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.body.BFilter
import ir.welveto.app.models.body.BRequest
import ir.welveto.app.models.response.JResAccept
import ir.welveto.app.models.response.JResDialog
import ir.welveto.app.models.response.JResDialogArray
import ir.welveto.app.models.response.JResGetRequest
import ir.welveto.app.models.response.JResMessage
import ir.welveto.app.models.response.JResRequest
import ir.welveto.app.models.response.JResRequestPrepare
import ir.welveto.app.models.response.JResSeen
import ir.welveto.app.models.util.SingleEvent
import ir.welveto.app.models.view.DialogFindCreateData
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.media.chatMediaUpload
import ir.welveto.app.request.dialogFindOrCreate
import ir.welveto.app.request.requestPrepare
import ir.welveto.app.payment.safe.closeBannerSafePayment
import ir.welveto.app.request.sendRequest
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.io.File
import java.util.Date

class DialogViewModel(val application: Application) {
    /**
     * getInstance may return null. In that case dao stays null and storeDialogs skips the insert
     * through the safe call.
     */
    private val daoLazy = lazy { MyRoomDatabase.getInstance(application)?.dialogDao() }
    /**
     * Every read goes through the same Lazy, so the DAO is built once and then reused.
     */
    private val dao: DialogDao? get() = daoLazy.value

    // builds the dialog dao ahead of the chat screen's first request
    fun prepare() {
        // Reading value runs the initializer on the first call only; later calls return the cached
        // DAO.
        daoLazy.value
    }

    /**
     * Holds the latest dialogList response, or null after a failed load.
     */
    val dialogsLiveData by lazy {
        MutableLiveData<JResponse<JResDialogArray>>()
    }
    /**
     * Only removeDialog writes here: Loading first, then Success or an Error with no details.
     */
    val loadingLiveData by lazy {
        MutableLiveData<ApiResult<Any>>()
    }
    // Created lazily but never read
    private val dialogsArrayLiveData by lazy {
        MediatorLiveData<Array<JDialog>>()
    }
    /**
     * After a successful pinDialog this holds (pinned, dialogId), and null after a failure.
     */
    val pairLiveData by lazy {
        MutableLiveData<Pair<Boolean, String>?>()
    }
    val messagesLiveData by lazy {
        MutableLiveData<JResponse<JResMessage>>()
    }
    /**
     * Nothing in this class clears the list, so each successful loadMessages appends to what
     * earlier loads added.
     */
    val messageList: MutableList<JMessage> = ArrayList()
    /**
     * Receives sendMessage outcomes; the caller's tag is stored as a string, so a null tag arrives
     * as "null".
     */
    val dialogCreateLiveData by lazy {
        MutableLiveData<JResponse<JResDialog>>()
    }
    /**
     * Receives removeMessage outcomes, with the removed messageId as the fourth JResponse
     * argument.
     */
    val dialogLiveData by lazy {
        MutableLiveData<JResponse<JResDialog>>()
    }
    /**
     * Receives chatMediaUpload outcomes; success and failure are copied field by field in the same
     * way.
     */
    val editLiveData by lazy {
        MutableLiveData<JResponse<JResDialog>>()
    }

    val requestLiveData by lazy {
        MutableLiveData<JResponse<JResGetRequest>>()
    }
    val requestResultLiveData by lazy {
        MutableLiveData<ApiResult<JResRequest>>()
    }

    val acceptLiveData by lazy {
        MutableLiveData<ApiResult<JResAccept>>()
    }
    /**
     * findOrCreateDialog wraps each state, Loading, Success or Error, in a new SingleEvent.
     */
    val findDialogLiveData by lazy {
        MutableLiveData<SingleEvent<ApiResult<DialogFindCreateData>>>()
    }
    val prepareLiveData by lazy {
        MutableLiveData<ApiResult<JResRequestPrepare>>()
    }
    val seenLiveData by lazy {
        MutableLiveData<JResponse<JResSeen>>()
    }
    /**
     * Carries the lastSeen result from loadDialogInfo.
     */
    val messageLiveData by lazy {
        MutableLiveData<ApiResult<JResMessage>>()
    }

    private fun storeDialogs(dialogs: Array<JDialog>) {
        // The spread operator passes the array as varargs, and doAsync runs the insert off the
        // calling thread.
        doAsync { dao?.insertDialogs(*dialogs) }
    }

    /**
     * Returns a new LiveData on each call, so separate mute requests never overwrite each other's
     * state. Loading is set synchronously, so this must be called on the main thread.
     */
    fun muteDialog(dialogId: String, muteUntil: Date?): MutableLiveData<ApiResult<Any>> {
        val dialogLiveData = MutableLiveData<ApiResult<Any>>()
        dialogLiveData.value = ApiResult.Loading()
        SocketManager().editDialog(dialogId, muteUntil, { response ->
            application.runOnUiThread {
                dialogLiveData.value = ApiResult.Success(response)
            }
        }, { failure ->
            application.runOnUiThread {
                dialogLiveData.value = ApiResult.Error(failure.code, failure.message)
            }
        })
        return dialogLiveData
    }

    fun removeDialog(dialogId: String, newsCount: Int?, businessId: String?) {
        // Loading is set on the calling thread before the socket call, so this too must run on the
        // main thread.
        loadingLiveData.value = ApiResult.Loading()
        SocketManager().dialogRemove(dialogId, { response ->
            application.runOnUiThread {
                loadingLiveData.value = ApiResult.Success(response)
                // A null newsCount counts as 0, so the news counter is only decreased for a positive
                // count with a non-blank businessId. For example, newsCount = 3 and businessId "a"
                // decreases "a" by 3.
                // The early return skips only the event, because loadingLiveData has already been
                // set to Success.
                if ((newsCount ?: 0) > 0) {
                    if (businessId.isNullOrBlank()) return@runOnUiThread
                    EventBusPoster.decreaseDialogNews(
                        businessId,
                        newsCount ?: 0
                    )
                }
            }
        }, {
            application.runOnUiThread {
                // The failure details are dropped, and observers get an Error with no code or
                // message.
                loadingLiveData.value = ApiResult.Error()
            }
        })
    }

    fun removeMessage(dialogId: String, messageId: String) {
        SocketManager().messageRemove(dialogId, messageId, { response ->
            application.runOnUiThread {
                // The server response is copied, and messageId is added so observers can tell
                // which message went away.
                dialogLiveData.value = JResponse(response.code, response.message, response.result, messageId)
            }
        }, {
            application.runOnUiThread {
                dialogLiveData.value = null
            }
        })
    }

    fun loadRequestPrepare() {
        // These callbacks set value without runOnUiThread, unlike the socket-based methods.
        ApiContext(application).requestPrepare({ response ->
            prepareLiveData.value = ApiResult.Success(response)
        }, { failure ->
            prepareLiveData.value = ApiResult.Error(failure.code, failure.message)
        })
    }

    /**
     * date and tag are passed to dialogList unchanged.
     */
    fun loadDialogs(date: Date?, tag: String?) {
        SocketManager().dialogList(
            date,
            tag,
            success = { response ->
                application.runOnUiThread {
                    dialogsLiveData.value = response
                    // A null or empty data list still updates dialogsLiveData, but takeIf skips
                    // the DAO write. For example, two dialogs are published and then inserted.
                    response.result?.data?.toTypedArray()?.takeIf { it.isNotEmpty() }
                        ?.let { data ->
                            storeDialogs(data)
                        }

                }
            }
        ) {
            application.runOnUiThread {
                dialogsLiveData.value = null
            }
        }

    }

    fun loadDialogInfo(dialogId: String) {
        messageLiveData.value = ApiResult.Loading()
        SocketManager().lastSeen(dialogId, { response ->
            application.runOnUiThread {
                messageLiveData.value = ApiResult.Success(response)
            }
        }, { failure ->
            application.runOnUiThread {
                messageLiveData.value = ApiResult.Error(failure.code, failure.message)
            }
        })
    }

    /**
     * Successive calls with a date append further pages to messageList.
     */
    fun loadMessages(dialogId: String, date: Date?) {
        SocketManager().messageList(dialogId, date, { response ->
            application.runOnUiThread {
                // The list is extended before messagesLiveData is set, so an observer reading
                // messageList already sees the new page.
                response.result?.data?.let { messageList.addAll(it) }
                messagesLiveData.value = response
            }
        }, {
            application.runOnUiThread {
                messagesLiveData.value = null
            }
        })
    }

    fun sendTyping(dialogId: String) {
        // Both callbacks are empty, so the outcome of the typing notice is ignored.
        SocketManager().isTyping(
            dialogId,
            {

            }
        ) {

        }
    }

    // postText is accepted but not forwarded
    fun sendMessage(
        dialogId: String,
        message: String?,
        latLng: LocationData?,
        type: Int,
        replyMessageId: String,
        postId: String?,
        postText: String?,
        tag: String?
    ) {
        // postText is not among these arguments; replyMessageId and postId are passed as given.
        SocketManager().sendMessage(dialogId, message, latLng, type, replyMessageId, postId, {
            application.runOnUiThread {
                dialogCreateLiveData.value =
                    JResponse(it.code, it.message, result = it.result, tag = tag.toString())
            }

        }, {
            application.runOnUiThread {
                // On failure an empty JResDialog stands in for the result, so observers always get
                // a non-null result object.
                dialogCreateLiveData.value =
                    JResponse(it.code, it.message, result = JResDialog(), tag = tag.toString())
            }

        })
    }

    fun createRequest(
        serviceId: String,
        location: LocationData,
        description: String,
        file: File?,
        filters: MutableList<BFilter>?
    ) {
        // Loading is published before the request object is built and sent.
        requestResultLiveData.value = ApiResult.Loading()
        val request =
            BRequest(serviceId, description, location.latLng.latitude, location.latLng.longitude, filters)
        ApiContext(application).sendRequest(request, file, { response ->
            requestResultLiveData.value = ApiResult.Success(response)

        }, { failure ->
            requestResultLiveData.value = ApiResult.Error(failure.code, failure.message)
        })
    }

    fun markSeen(dialogId: String, createdAt: Date) {
        SocketManager().seen(dialogId, createdAt, {
            // postValue is used because the callback thread is not switched here; a failure posts
            // null.
            seenLiveData.postValue(it)
        }, {
            seenLiveData.postValue(null)
        })
    }

    fun sendFileMessage(file: File, dialogId: String, type: Int, tag: String?, replyMessageId: String, amplitudes: ArrayList<Float>?) {
        // The tag goes to the ApiContext constructor and comes back as response.tag, which ties an
        // upload to its caller.
        ApiContext(application, tag).chatMediaUpload(file, dialogId, type, replyMessageId, amplitudes, { response ->
            editLiveData.value = JResponse(response.code, response.message, response.result, response.tag)
        }, { response ->
            editLiveData.value = JResponse(response.code, response.message, response.result, response.tag)
        })

    }

    fun acceptRequest(requestId: String, broadcastId: String) {
        acceptLiveData.value = ApiResult.Loading()
        // Loading is shown before the socket call; failure maps to an Error with no code or
        // message.
        SocketManager().acceptBusinessResponse(requestId, broadcastId, { response ->
            application.runOnUiThread {
                acceptLiveData.value = ApiResult.Success(response)
            }
        }, {
            application.runOnUiThread {
                acceptLiveData.value = ApiResult.Error()
            }
        })
    }


    fun closeSafePaymentBanner() {
        // Both callbacks are empty, so the result of closing the banner is not reported.
        ApiContext(application).closeBannerSafePayment({

        }, {

        })
    }

    /**
     * businessIdc defaults to an empty string, and post?.id is null when no post is given.
     */
    fun findOrCreateDialog(businessId: String, businessIdc: String = "", post: JPost? = null) {
        findDialogLiveData.value = SingleEvent(ApiResult.Loading())
        ApiContext(application).dialogFindOrCreate(
            businessId,
            businessIdc,
            post?.id,
            success = { response ->
                findDialogLiveData.value = SingleEvent(ApiResult.Success(JResponse.done<DialogFindCreateData>().apply {
                    // The given post returns with the dialog, and the dialog is null if the
                    // response has no result.
                    result = DialogFindCreateData(response.result?.dialog, post)
                }))
            },
            failure = {
                findDialogLiveData.value = SingleEvent(ApiResult.Error())
            }
        )
    }

    fun loadRequest(requestId: String) {
        // Sets the response on success and null on failure, both on the main thread.
        SocketManager().getRequest(requestId, { response ->
            application.runOnUiThread {
                requestLiveData.value = response
            }
        }, {
            application.runOnUiThread {
                requestLiveData.value = null
            }
        })
    }

    fun pinDialog(dialogId: String, pinned: Boolean) {
        SocketManager().dialogPin(dialogId, pinned,
            success = {
                application.runOnUiThread {
                    // The pinned value echoed back is the requested one, not one read from the
                    // response.
                    pairLiveData.value = Pair(pinned, dialogId)
                }
            }, failure = {
                application.runOnUiThread {
                    pairLiveData.value = null
                }
            })
    }

}
