/*
 * Shows one chat request as a message list topped by a hint, lets the user accept a response, and
 * reports the latest message as seen. resetShowcase drives setup: it copies the dialog and request
 * ids from the arguments into the view model, wires the recycler and pull-to-refresh, registers
 * the request, accept and seen observers, and then starts the load. Each request result refills
 * the adapter from viewModel.messages and updates the toolbar. When there are messages, the last
 * one's time is stored as pendingDate before markSeen runs. Socket events reload the request, flag
 * the dialog list as changed, or close this screen.
 */
package ir.welveto.app.app.chat

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.FragmentActionHandler
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyServiceIconTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.NetworkUtils
import ir.welveto.app.helpers.NotificationHelper
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JRequest
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ChatRequestFragment() : BaseFragment(),
    androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {

    /**
     * Resolved through Koin on first access, which happens in resetShowcase when the ids are
     * copied in.
     */
    private val viewModel: ChatRequestViewModel by lazy {
        getViewModel<ChatRequestViewModel>()
    }

    /**
     * Stays null until setupRecycler creates it, so every use goes through a safe call and skips
     * its work before then.
     */
    private var adapter: ChatAdapter? = null

    /**
     * Fills the title placeholder with the service name, or "" when there is none, and shows the
     * service icon container in place of the audience image.
     */
    private fun updateToolbar(request: JRequest) {
        view!!.findViewById<MyTextView>(R.id.toolbar_title).setText(context?.getDynamicString(R.string.chat_dialog_request_title).fillPlaceholders(request.service?.name?:""))
        view!!.findViewById<MyLightTextView>(R.id.toolbar_sub_title).setText("${request.region?.parent?.name}، ${request.region?.name}")
        view!!.findViewById<MyServiceIconTextView>(R.id.service_icon_text).setText(request.service?.ic)
        view!!.findViewById<ImageView>(R.id.chat_audience_image).visibility = View.GONE
        view!!.findViewById<FrameLayout>(R.id.service_icon_container).visibility = View.VISIBLE
    }

    private fun setupListeners() {
        setupRecycler()
        // A pull calls onRefresh, which reloads without showing the progress overlay.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(this)
    }

    /**
     * Loading and Error emissions do nothing. On Success the message screen opens with the
     * dialog's id and type, falling back to "" and 0 when the result has no dialog.
     */
    private fun observeAccept() {
        viewModel.getAcceptResult()?.observe(this , Observer {
            when (it) {
                is ApiResult.Loading -> {

                }
                is ApiResult.Success -> {
                    push(ChatMessageFragment.newInstance(it.response.result?.dialog?.id ?: "" , it.response.result?.dialog?.type ?: 0) , true)
                }
                is ApiResult.Error -> {

                }
            }
        })
    }

    private fun observeRequest() {
        viewModel.getRequestResult()?.observe(this, Observer {
            // Every emission hides the overlay and stops the spinner, whether or not it carries a
            // result.
            setProgressLayoutVisible(false)
            val swipeRefresh = view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
            swipeRefresh.isRefreshing = false

            it?.result?.let { response ->
                viewModel.loadRequestMessages(response.request)
                // This guard is required because fetchLatestMessagesFromList reads the last
                // element and would throw on an empty list.
                if (!viewModel.messages.isNullOrEmpty()) fetchLatestMessagesFromList()
                // Items are replaced only when messages exist, so an empty message list leaves the
                // previous rows in place.
                if (!viewModel.messages.isNullOrEmpty()) {
                    adapter?.let {
                        it.items?.clear()
                        it.items?.addAll(viewModel.messages)
                    }
                }
                adapter?.hint = response.hint
                updateToolbar(response.request)
            } ?: kotlin.run {
                adapter?.items?.clear()
            }
            // After either branch the whole list is redrawn and, if it has rows, scrolled to the
            // last one: with 5 items it scrolls to position 4.
            adapter?.let {
                it.notifyDataSetChanged()
                if(it.itemCount > 0) view!!.findViewById<RecyclerView>(R.id.rv_chat_request).smoothScrollToPosition(it.itemCount - 1)
            }
        })
    }

    private fun observeSeen() {
        // When a seen result arrives, the business's unread count drops by response.seen. If a
        // chat id is set, a JDialog built from that id and 0 is stored in appHelper.dialogs under
        // the id.
        viewModel.chatRepo.seenLiveData.observe(this, Observer {
            it.result?.let { response ->
                EventBusPoster.decreaseDialogNews(viewModel.userRepo.appContainer.business?.id?:"", response.seen)
                if(!viewModel.chatId.isNullOrBlank()) {
                    val dialog = JDialog(viewModel.chatId!!, 0)
                    appHelper.dialogs.put(dialog.id, dialog)
                }
            }
        })
    }

    /**
     * The overlay shown here is hidden by the request observer when the result arrives.
     */
    private fun loadRequest() {
        setProgressLayoutVisible(true)
        viewModel.loadRequest()
    }


    private fun fetchLatestMessagesFromList() {
        // Assumes viewModel.messages holds at least one entry: it reads the last one, and an empty
        // list makes the index -1 and throws. The pending date must be set before markSeen()
        // runs.
        val message = viewModel.messages[viewModel.messages.size - 1].message
        // A message with no createdAt leaves pendingDate null when markSeen runs.
        viewModel.pendingDate = message?.createdAt
        viewModel.markSeen()
    }

    private fun setNoNetworkVisible(visible: Boolean) {
        if (visible) makeVisible(
            view!!.findViewById<ConstraintLayout>(R.id.no_network_layout_container)
        )
        else
            gone(view!!.findViewById<ConstraintLayout>(R.id.no_network_layout_container))
    }

    /**
     * Showing the overlay also shows the no-network panel when NetworkUtils reports no connection.
     * Hiding the overlay always hides that panel.
     */
    private fun setProgressLayoutVisible(visible: Boolean) {
        if (visible) {
            makeVisible(
                view!!.findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container))
            setNoNetworkVisible(!NetworkUtils.isConnected(context))
        }
        else {
            gone(view!!.findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container))
            setNoNetworkVisible(false)
        }

    }

    /**
     * Builds the layout manager and an adapter with an empty list only on the first call. Later
     * calls, such as a repeated resetShowcase, just redraw. stackFromEnd keeps the rows anchored
     * to the bottom.
     */
    private fun setupRecycler() {
        if (adapter == null) {
            val manager = LinearLayoutManager(view?.context)
            manager.setStackFromEnd(true)
            view!!.findViewById<RecyclerView>(R.id.rv_chat_request).layoutManager = manager
            adapter = ChatAdapter(this, activity?.applicationContext, arrayListOf(), actionCoordinator = FragmentActionHandler(this))
            view!!.findViewById<RecyclerView>(R.id.rv_chat_request).adapter = adapter
        } else {
            adapter?.let {
                it.notifyDataSetChanged()
            }
        }
    }

    override fun getScreenNameRes(): Int =
        R.string.screen_request

    override fun getStatusBarColor(): Int =
        ContextCompat.getColor(activity as Context, R.color.status_bar_gray_dark)

    override fun getLayoutId(): Int =
        R.layout.fragment_chat_request

    override fun initViews(view: View, savedInstanceState: Bundle?) {

    }

    /**
     * Clears the notification keyed by the chat id, or by "" when no id is set.
     */
    override fun onStart() {
        super.onStart()
        activity?.applicationContext?.let {
            NotificationHelper.cancelNotification(it, viewModel.chatId ?: "")
        }
    }

    override fun onRefresh() {
        viewModel.loadRequest()
    }

    /**
     * A null or blank broadcast id is ignored.
     */
    fun acceptResponse(broadcastId: String?) {
        if (!broadcastId.isNullOrBlank()) viewModel.selectBroadcast(broadcastId)
    }

    fun openBusiness(businessId: String) {
        push(BusinessDetailFragment.newInstance(businessId), false)
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            // On reconnect the no-network panel is re-checked and the dialog list is flagged as
            // changed.
            MessageType.SOCKET_CONNECTED -> {
                setNoNetworkVisible(!NetworkUtils.isConnected(context))
                viewModel.globalRepo.settings.setDialogsChanged(true)
            }
            // A new response reloads the request the same way a pull does and clears this chat's
            // notification.
            MessageType.SOCKET_EVENT_NEW_RESPONSE_TO_REQUEST -> {
                onRefresh()
                activity?.applicationContext?.let {
                    NotificationHelper.cancelNotification(it, viewModel.chatId ?: "")
                }
            }
            // Only a Pair input is handled; its parts are cast to an index and a message
            // collection without further checks.
            MessageType.OPEN_CHAT_IMAGE_ALBUM -> {
                (event.input as? Pair<*, *>)?.also { indexAndMessages ->
                    push(ImageAlbumFragment.newInstance(indexAndMessages.first as Int, indexAndMessages.second as Collection<JMessage>), true)
                }
            }
            // Any dialog-removed event flags the dialog list and closes this screen; the code does
            // not compare the removed dialog with this one.
            MessageType.SOCKET_EVENT_DIALOG_REMOVED -> {
                viewModel.globalRepo.settings.setDialogsChanged(true)
                pop()
            }

            else -> {}
        }
    }

    /**
     * The ids must be in the view model before loadRequest runs, and the observers are registered
     * before the load starts. Each run registers them again with this fragment as owner.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        viewModel.chatId = arguments?.getString("bundle_key_dialog_id", null)
        viewModel.setRequestId(arguments?.getString("bundle_key_request_id", null))
        setupListeners()
        observeRequest()
        observeAccept()
        observeSeen()
        loadRequest()
    }

}
