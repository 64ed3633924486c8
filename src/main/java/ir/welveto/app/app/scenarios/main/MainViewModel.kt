/*
 * Acts as the main screen's view model. It opens a server session, exposes news and unread counts
 * as LiveData, and turns socket "not" events into updates of the dialog cache in repository,
 * per-business counters kept through authSession, local notifications, and EventBusPoster events
 * that the views react to. Construction fetches a push token and forwards it through
 * pushTokenManager. Callers start the session and register the socket listener themselves. The
 * counters change through setBusinessNews, addBusinessNews and subtractBusinessNews, and each of
 * these refreshes the badges after writing.
 */
package ir.welveto.app.app.scenarios.main

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.reflect.TypeToken
import io.adtrace.sdk.AdTrace
import ir.welveto.app.AppConfig
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.app.feed.FeedViewModel
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NightModeHelper
import ir.welveto.app.helpers.NotificationHelper
import ir.welveto.app.helpers.gson.GsonHolder
import ir.welveto.app.helpers.toGmtDate
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.response.JResDeeplinkShorter
import ir.welveto.app.models.socket.JNotResponse
import ir.welveto.app.models.view.LocalNotifData
import ir.welveto.app.socket.SocketManager
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.deeplinkShorter
import ir.welveto.app.session.sessionStart
import ir.welveto.app.util.getNetTypeString
import ir.welveto.app.util.logLongMessage
import ir.welveto.app.viewmodel.RegionAddressViewModel
import ir.welveto.app.viewmodel.ServiceRepository
import ir.welveto.app.viewmodel.SessionViewModel
import org.koin.core.qualifier.named
import java.util.Date

class MainViewModel(application: Application) : FeedViewModel(application) {

    /**
     * The cast requires the Application to be MyApplication, otherwise construction fails with a
     * ClassCastException. The socket handler below reads and writes its dialogs, messages and
     * fieldErrors maps.
     */
    val repository = (application as MyApplication).dictionary
    val newsCount = MutableLiveData<Int>()
    val unreadCount = MutableLiveData<Int>()
    /**
     * The LiveData is created on first access. fetchDeeplink sets it to null on failure, so
     * observers must handle a null value.
     */
    val deeplinkResult by lazy { MutableLiveData<JResponse<JResDeeplinkShorter>>() }

    init {
        RegionAddressViewModel(application)
    }

    private val pushTokenManager = SessionViewModel(application)
    val serviceRequestManager = ServiceRepository(application)

    /**
     * Sends device id, tracker key, night mode, language code, and the cached language and theme
     * versions, which are null when no data is cached. Only the success path does work; the error
     * callback is empty. A success response without a result throws at the result!! dereference.
     */
    fun startSession() {
        ApiContext(getAppContext()).sessionStart(
                getKoin().get<String>(named("deviceId")),
                getAppContext().getString(R.string.key_adtrace_default_tracker),
                NightModeHelper.resolveNightMode(getAppContext()),
                getKoin().get<AppConfigSharedPref>().selectedLanguageCode,
                getKoin().get<AppConfigSharedPref>().languageData?.let { it.version.toString() },
                null,
                getKoin().get<AppConfigSharedPref>().themeData?.let { it.version.toString() },
                getAppContext().getNetTypeString(),
                { res ->
                    val session = res.result!!.session
                    // The stored business is the user's first business when the list is non-empty.
                    // An empty or null list gives null.
                    authSession?.saveSession(
                            session.token,
                            session.user,
                            if (session.user?.businesses?.isNotEmpty() ?: false) session.user?.businesses?.get(0) else null,
                            session.business
                    )
                    EventBusPoster.updateNewsBadges() //Update view.
                    EventBusPoster.newNewsReceived()
                },
                {}
        )
    }

    /**
     * Reports 0 when logged out or when no business is selected. For example, a selected business
     * with news = 3 and a logged-in user gives 3.
     */
    fun loadNewsCount() {
        newsCount.value = if (authSession.isUserLoggedIn && repository.selectedBusiness != null)
            repository.selectedBusiness!!.news else 0
    }

    /**
     * Ignored while logged out. Each call adds exactly 1 to that business. The newNewsReceived
     * event fires only when the id matches the selected business, while the badges refresh for any
     * business.
     */
    private fun onNewsReceived(businessId: String) {
        if (!authSession.isUserLoggedIn) return
        authSession.addNews(businessId, 1)
        EventBusPoster.updateNewsBadges()
        if (authSession.selectedBusiness?.id == businessId) {
            EventBusPoster.newNewsReceived()
        }
    }

    /**
     * A missing selected business falls back to the empty string as the id passed to countNewsD.
     */
    fun loadUnreadCount() {
        unreadCount.value = if (authSession.isUserLoggedIn)
            authSession.countNewsD(repository.selectedBusiness?.id ?: "") else 0
    }

    /**
     * Removing any earlier "not" listener first keeps repeated calls from registering duplicate
     * handlers. When the socket is null, no listener is added. The first argument of each event is
     * parsed as JSON, and dispatch runs on data.type and then data.event.
     */
    fun subscribeSocketEvents() {
        SocketManager.requireInstance().socket?.off("not")
        SocketManager.requireInstance().socket?.on("not", {
            if (AppConfig.isDebugMode()) {
                logLongMessage("acme-socket-api::" + MainViewModel::class.java.simpleName, "socket 'not' - payload - received")
            }
            val payloadLog = "socket 'not' - payload:" + it[0].toString()
            if (AppConfig.isDebugMode()) {
                logLongMessage("acme-socket-api::" + MainViewModel::class.java.simpleName, payloadLog)
            }
            // A parse failure that throws IllegalStateException, or a null parse result, ends
            // handling of this event without any effect.
            val socketResponse = try {
                GsonHolder.gson.fromJson<JNotResponse?>(it[0].toString(), object : TypeToken<JNotResponse>() {}.type)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                null
            } ?: return@on
            when (socketResponse.data.type) {
                "news" -> when (socketResponse.data.event) {
                    "new" -> {
                        onNewsReceived(socketResponse.data.businessID ?: "")
                    }
                    else -> {
                    }
                }
                "popup" -> when (socketResponse.data.event) {
                    "show" -> {
                        EventBusPoster.showPopupDialog(socketResponse.data)
                    }
                    else -> {
                    }
                }
                "message" -> when (socketResponse.data.event) {
                    "edited" -> {
                        if (socketResponse.data.message != null)
                            // An edited message requires dialogID whenever message is present. The
                            // dialog is rebuilt with an empty business and only the new last
                            // message and suggestions.
                            EventBusPoster.messageEdit(JDialog(id = socketResponse.data.dialogID!!,
                                    business = "",
                                    lMsg = socketResponse.data.message!!,
                                    suggestions = socketResponse.data.dialog?.suggestions))
                    }
                    "removed" -> {
                        // When the dialog still has a last message, the cached dialog is replaced
                        // and the removal is posted only if messageID is non-blank. Otherwise a
                        // present dialog has its id recorded in fieldErrors, and the removal is
                        // posted with the extra true flag.
                        if (socketResponse.data.dialog?.lMsg != null) {
                            if (socketResponse.data.dialog != null) {
                                repository.dialogs[socketResponse.data.dialog!!.id] = socketResponse.data.dialog!!
                            }
                            if (!socketResponse.data.messageID.isNullOrBlank()) {
                                EventBusPoster.messageRemoved(socketResponse.data.messageID!!, socketResponse.data.dialog?.suggestions)
                            }
                        } else if (socketResponse.data.dialog != null) {
                            repository.fieldErrors[socketResponse.data.dialog?.id!!] = socketResponse.data.dialog?.id!!
                            EventBusPoster.messageRemoved(socketResponse.data.messageID!!, null, true)
                        }
                        // An absolute count, not a delta, is applied when both the business and
                        // businessNewsD are present.
                        if (!socketResponse.data.dialog?.business.isNullOrBlank() && socketResponse.data.businessNewsD != null) {
                            setBusinessNews(socketResponse.data.dialog?.business, socketResponse.data.businessNewsD!!)
                        }
                    }
                    else -> {
                    }
                }
                "dialog" -> {
                    when (socketResponse.data.event) {
                        "seen" -> {
                            // The cache and the view are updated only for the selected business.
                            // The seen count is still subtracted for whichever business the dialog
                            // belongs to.
                            if (socketResponse.data.dialog?.business?.equals(authSession.selectedBusiness?.id) == true) {
                                repository.dialogs[socketResponse.data.dialog?.id!!] = socketResponse.data.dialog!!
                                EventBusPoster.messageSeen(socketResponse.data.dialog)
                            }
                            subtractBusinessNews(socketResponse.data.dialog?.business, socketResponse.data.seen)
                        }
                        "isTyping" -> {
                            EventBusPoster.postIsTyping(socketResponse.data.dialog?.id)
                        }
                        "mute" -> {
                            // Mute changes are cached and posted regardless of which business is
                            // selected.
                            if (socketResponse.data.dialog != null) {
                                repository.dialogs[socketResponse.data.dialog?.id!!] = socketResponse.data.dialog!!
                                EventBusPoster.dialogMuteChanged(socketResponse.data.dialog!!)
                            }
                        }
                        "pin" -> {
                            if (socketResponse.data.dialog?.business?.equals(authSession.selectedBusiness?.id) == true) {
                                if (socketResponse.data.dialog != null) {
                                    repository.dialogs[socketResponse.data.dialog?.id!!] = socketResponse.data.dialog!!
                                }
                                EventBusPoster.dialogPinned(socketResponse.data.dialog)
                            }
                        }
                        "mSeen" -> {
                            EventBusPoster.messageMSeen(socketResponse.data.dialog)
                        }
                        "message" -> {
                            // A message without a sender yields an empty fromId, which is then
                            // passed to hasBusiness.
                            val fromId = if (socketResponse.data.dialog?.lMsg?.from != null)
                                socketResponse.data.dialog?.lMsg?.from!!.id ?: "" else ""
                            val hasBusiness = authSession.hasBusiness(fromId)
                            val selectedBusiness = authSession.appContainer.business
                            // Notifies only when the dialog's mu is null, the sender id is not
                            // accepted by hasBusiness, and the container's business has a
                            // non-blank name. Type code 0 marks a dialog message.
                            if (socketResponse.data.dialog?.mu == null && !hasBusiness && selectedBusiness != null && !selectedBusiness.name.isNullOrBlank())
                                NotificationHelper.notifyIfBackground(getApplication(), LocalNotifData(
                                        socketResponse.title ?: "",
                                        socketResponse.subtitle ?: "",
                                        socketResponse.data.dialog?.id,
                                        0,
                                        socketResponse.data.dialog?.business ?: ""
                                ))
                            if (socketResponse.data.dialog != null &&
                                    socketResponse.data.dialog!!.business?.equals(authSession.selectedBusiness?.id) == true) {
                                if (socketResponse.data.dialog != null) {
                                    repository.dialogs[socketResponse.data.dialog!!.id] = socketResponse.data.dialog!!
                                    // The message is appended to the loaded list only when this
                                    // dialog is the open conversation and it carries a last
                                    // message.
                                    if (socketResponse.data.dialog!!.id == repository.conversationId &&
                                            socketResponse.data.dialog!!.lMsg != null) {
                                        repository.messages.add(socketResponse.data.dialog!!.lMsg!!)
                                    }
                                }
                                EventBusPoster.newMessage(socketResponse.data.dialog)
                            }
                            // Adds 1 to the dialog's business counter unless the sender id passes
                            // hasBusiness, whichever business is selected.
                            if (!authSession.hasBusiness(socketResponse.data.dialog?.lMsg?.from?.id ?: "")) {
                                addBusinessNews(socketResponse.data.dialog?.business, 1)
                            }
                        }
                        "removed" -> {
                            // Requires both a business match and a non-blank dialogID. The
                            // subtraction of news runs in every case, and null news subtracts 0.
                            if (socketResponse.data.businessID?.equals(authSession.selectedBusiness?.id) == true &&
                                    !socketResponse.data.dialogID.isNullOrBlank()) {
                                repository.fieldErrors[socketResponse.data.dialogID!!] = socketResponse.data.dialogID!!
                                EventBusPoster.dialogRemoved(socketResponse.data.dialogID!!)
                            }
                            subtractBusinessNews(socketResponse.data.businessID, socketResponse.data.news)
                        }
                        else -> {
                        }
                    }
                }
                "request" -> when (socketResponse.data.event) {
                    "submitted" -> {
                        // A submitted request is cached and posted as a new message, but only for
                        // the selected business.
                        if (socketResponse.data.dialog?.business?.equals(authSession.selectedBusiness?.id) == true) {
                            if (socketResponse.data.dialog != null) {
                                repository.dialogs[socketResponse.data.dialog?.id!!] = socketResponse.data.dialog!!
                            }
                            EventBusPoster.newMessage(socketResponse.data.dialog)
                        }
                    }
                    "responseAccepted" -> {
                        EventBusPoster.responseAccepted(socketResponse.data)
                    }
                    "accepted" -> {
                        // Type code 1 is used here. The business argument is the requester id, and
                        // the request id is passed as the extra field.
                        NotificationHelper.notifyIfBackground(getApplication(), LocalNotifData(
                                socketResponse.title ?: "",
                                socketResponse.subtitle ?: "",
                                socketResponse.data.dialogID,
                                1,
                                socketResponse.data.request?.requester?.id ?: "",
                                socketResponse.data.request?.id
                        ))
                        if (!socketResponse.data.dialogID.isNullOrBlank() && socketResponse.data.request != null) {
                            if (socketResponse.data.request?.requester?.id?.equals(authSession.selectedBusiness?.id) == true) {
                                // lastAt falls back to the current time converted with toGmtDate
                                // when the server sends none.
                                val dialog = JDialog(id = socketResponse.data.dialogID!!, business = socketResponse.data.request?.requester?.id ?: "",
                                        request = socketResponse.data.request!!,
                                        news = socketResponse.data.news,
                                        lastAt = socketResponse.data.lastAt ?: Date().toGmtDate())
                                repository.dialogs[dialog.id] = dialog
                                EventBusPoster.newResponseToRequest(dialog)
                            }
                        }
                        // Runs even when the dialog above was not built, so the requester's
                        // counter always gains 1.
                        addBusinessNews(socketResponse.data.request?.requester?.id, 1)
                    }
                    "broadcast" -> {
                        // The whole broadcast branch is skipped when the dialog's secondBusiness
                        // id passes hasBusiness. A missing id is checked as the empty string.
                        if (authSession.hasBusiness(socketResponse.data.dialog?.secondBusiness?.id
                                        ?: "")
                                .not()) {
                            // Type code 2 marks a broadcast.
                            NotificationHelper.notifyIfBackground(getApplication(), LocalNotifData(
                                    socketResponse.title ?: "",
                                    socketResponse.subtitle ?: "",
                                    socketResponse.data.dialog?.id,
                                    2,
                                    socketResponse.data.dialog?.business ?: ""
                            ))
                            if (socketResponse.data.dialog?.business?.equals(authSession.selectedBusiness?.id) == true) {
                                if (socketResponse.data.dialog != null) {
                                    repository.dialogs[socketResponse.data.dialog?.id!!] = socketResponse.data.dialog!!
                                }
                                EventBusPoster.newBroadcast(socketResponse.data.dialog)
                            }
                            addBusinessNews(socketResponse.data.dialog?.business, 1)
                        }
                    }
                    else -> {
                    }
                }
                else -> {
                    // Any other type is ignored.
                    when (socketResponse.data.event) {
                        else -> {
                        }
                    }
                }
            }
        })
    }

    /**
     * Replaces the stored count for the business, with a null id mapped to the empty string, then
     * refreshes the badges.
     */
    private fun setBusinessNews(businessId: String?, news: Int) {
        authSession.setBusinessNewsD(businessId ?: "", news)
        EventBusPoster.updateNewsBadges()
    }

    /**
     * Null arguments become "" and 0, so addBusinessNews(null, null) calls addNewsD("", 0) and
     * only refreshes the badges.
     */
    fun addBusinessNews(businessId: String?, newsCount: Int?) {
        authSession.addNewsD(businessId ?: "", newsCount ?: 0)
        EventBusPoster.updateNewsBadges()
    }

    /**
     * Mirrors addBusinessNews with subtractNewsD. For example, a "seen" event with seen = 2 on
     * business b calls subtractNewsD(b, 2).
     */
    fun subtractBusinessNews(businessId: String?, newsCount: Int?) {
        authSession.subtractNewsD(businessId ?: "", newsCount ?: 0)
        EventBusPoster.updateNewsBadges()
    }

    /**
     * Delegates the service id unchanged to ServiceRepository.fetchService.
     */
    fun requestService(serviceIdc: String) {
        serviceRequestManager?.fetchService(serviceIdc)
    }

    /**
     * Failure is silently dropped. A non-blank token is sent to the server through sendPushToken.
     * AdTrace receives the token only outside debug mode, and that call runs whether or not the
     * token is blank.
     */
    private fun fetchPushToken() {
        FirebaseInstanceId.getInstance().also {
            it.instanceId
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) return@addOnCompleteListener
                        val token = task.result?.token
                        if (!token.isNullOrBlank()) {
                            sendPushToken(token)
                        }
                        if (!AppConfig.isDebugMode()) AdTrace.setPushToken(token, getAppContext())
                    }
        }
    }

    /**
     * The success response is published as is. The error callback publishes null, so a failed
     * lookup is signalled by a null value rather than an error response.
     */
    fun fetchDeeplink(hash: String) {
        ApiContext(getAppContext()).deeplinkShorter(hash, {
            deeplinkResult.value = it
        }, {
            deeplinkResult.value = null
        })
    }

    private fun sendPushToken(pushToken: String) {
        pushTokenManager?.sendPushToken(pushToken)
    }

    /**
     * Missing extras or keys become empty strings. The dialog type must parse as an integer, so
     * "1" gives 1 while "" or "x" gives null. The title and subtitle are left empty.
     */
    fun buildNotifFromExtras(extras: Bundle?): LocalNotifData {
        val businessId = extras?.getString("bundle_key_go_to_dialog_list_business_id") ?: ""
        val dialogId = extras?.getString("bundle_key_go_to_dialog_list_dialog_id") ?: ""
        val dialogType = extras?.getString("bundle_key_go_to_dialog_list_dialog_type") ?: ""
        val requestId = extras?.getString("bundle_key_go_to_dialog_list_request_id") ?: ""
        return LocalNotifData("", "", dialogId, if (dialogType.isNotBlank()) dialogType.toIntOrNull() else null, businessId, requestId)
    }

    /**
     * Kotlin runs initializers in declaration order, so this block runs after pushTokenManager and
     * serviceRequestManager are assigned. The push token request therefore starts once the view
     * model is fully built.
     */
    init {
        fetchPushToken()
    }

}
