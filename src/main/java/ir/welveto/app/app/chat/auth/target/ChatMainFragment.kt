/*
 * Shows the logged-in user's chat dialogs in a list with a filter tag bar, pull-to-refresh, and
 * page-by-page loading as the user scrolls down. Dialog data reaches viewModel.dialogs in two
 * ways: from the DialogsViewModel LiveData observers and from socket MessageEvents.
 * refreshDialogList then copies that list into the adapter, so the adapter always mirrors the view
 * model. resetShowcase wires the observers, the adapter and the scroll handlers, and initViews
 * builds the tag bar. onStart chooses between a full first-page reload and applying only the
 * changes that viewModel.globalRepo.helper collected while another screen was on top.
 */
package ir.welveto.app.app.chat.auth.target

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.welveto.app.R
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.chat.auth.ChatAuthenticationFragment
import ir.welveto.app.app.chat.ChatMessageFragment
import ir.welveto.app.app.chat.ChatRequestFragment
import ir.welveto.app.app.search.SearchFragment
import ir.welveto.app.app.components.ListItem
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.components.widgets.smartrecyclerview.RangeScrollListener
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.helpers.NotificationHelper
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.completeRegionString
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.addScrollToTopButton
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.parentRegionLabel
import kotlinx.android.synthetic.main.fragment_chat_main.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.android.ext.android.get
import java.util.ArrayList
import java.util.HashMap

/**
 * A fragment containing the Chat Main UI
 */
class ChatMainFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, RangeScrollListener {

    override fun getLayoutId(): Int = R.layout.fragment_chat_main

    /**
     * Resolved through Koin on first access and reused after that.
     */
    val viewModel: DialogsViewModel by lazy {
        getViewModel<DialogsViewModel>()
    }
    private var adapter: DialogListAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Height of one list row in pixels, set through setItemHeight. While it is 0, isListFitScreen
     * treats every list as fitting.
     */
    private var itemHeight: Int = 0
    /**
     * True while the tag bar animation runs. The scroll callbacks ignore direction changes during
     * that time, so two animations never overlap.
     */
    private var isAnimating = false
    /**
     * When true, onScrolledDown never hides the tag bar, so a list too short to scroll keeps its
     * filter visible.
     */
    private var listFitsScreen = false
    /**
     * Measured after layout in setupTagView. It becomes the negative top margin that slides the
     * bar fully off screen.
     */
    private var tagViewHeight = 0
    /**
     * Holds the bar's target state, so repeated callbacks in the same scroll direction start only
     * one animation.
     */
    private var isTagViewShown = true
    /**
     * Read in onStart to choose a full reload (true) or merging only pending changes (false).
     * Opening a dialog sets it false, and onStart sets it back to true.
     */
    private var needsReload = true

    override fun getTitleRes(): Int = R.string.title_chat_main

    override fun getScreenNameRes(): Int = R.string.screen_chats

    override fun getMenuRes(): Int = 0

    /**
     * Restarts paging from the first page. A null lastFetchedAt requests the newest dialogs, and
     * clearing reachedLastPage lets scrolling page again. The header stays hidden until a response
     * arrives and refreshDialogList shows it.
     */
    override fun onRefresh() {
        adapter?.showHeader = false
        viewModel.lastFetchedAt = null
        viewModel.reachedLastPage = false
        viewModel.loadDialogs()
    }

    /**
     * Hides the bar only when the list is taller than the screen and no animation is running.
     */
    override fun onScrolledDown() {
        if (!isAnimating && isTagViewShown && !listFitsScreen) {
            animateTagView(true)
            isTagViewShown = false
        }
    }

    /**
     * Has no listFitsScreen check, so updateListFit and refreshDialogsIfNeeded can always bring
     * the bar back.
     */
    override fun onScrolledUp() {
        if (!isAnimating && !isTagViewShown) {
            animateTagView(false)
            isTagViewShown = true
        }
    }

    private fun setupScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls (dy > 0) can request another page.
                val manager = recyclerView.layoutManager as LinearLayoutManager?
                if (dy > 0) {
                    // Example: first visible position 15 with 5 children out of 20 items gives 15
                    // + 5 >= 20. The end of the list is on screen, so the next page is requested.
                    val firstVisible = manager!!.findFirstVisibleItemPosition()
                    val totalItemCount = manager.itemCount
                    val visibleChildCount = manager.childCount

                    // The refresh spinner doubles as an in-flight flag, so only one page request
                    // runs at a time. Paging stops once reachedLastPage has been set true by an empty
                    // page.
                    if (!swipe_refresh.isRefreshing &&
                            firstVisible + visibleChildCount >= totalItemCount &&
                            !viewModel.reachedLastPage) {

                        // The paging cursor is the lastAt of the last loaded dialog.
                        // observeDialogs then appends the page, or sets reachedLastPage if the
                        // page is empty. An empty list is skipped because there is no cursor to
                        // page from.
                        if (viewModel.dialogs.isNotEmpty()) {
                            swipe_refresh.isRefreshing = true
                            viewModel.lastFetchedAt = viewModel.dialogs.last().lastAt
                            viewModel.loadDialogs()
                        }
                    }
                }
            }
        })
    }

    /**
     * Estimates the content height as row count times itemHeight. For example, 6 rows of 150 px
     * make 900 px, which fits a 1000 px recycler. It returns true before the layout manager
     * exists.
     */
    private fun isListFitScreen(): Boolean {
        if (layoutManager != null) {
            val totalHeight = (adapter?.items?.size ?: 0) * itemHeight
            return totalHeight <= recyclerView.measuredHeight
        }
        return true
    }

    private fun setNoNetworkVisible(show: Boolean) {
        if (show) {
            makeVisible(no_network_layout_container)
        } else {
            gone(no_network_layout_container)
        }
    }

    /**
     * Replaces the adapter's items with the contents of viewModel.dialogs and shows the header.
     * Every change to viewModel.dialogs needs this call before the list shows it. Before
     * setupAdapter has created an adapter, the copy does nothing and a new empty adapter is
     * created.
     */
    private fun refreshDialogList() {
        adapter?.items?.clear()
        adapter?.items?.addAll(viewModel.dialogs)
        adapter?.showHeader = true
        setupAdapter()
    }

    /**
     * The first call creates the layout manager and an adapter with an empty list. Later calls
     * only notify the existing adapter that its data changed.
     */
    private fun setupAdapter() {
        if (adapter == null) {
            layoutManager = LinearLayoutManager(view?.context)
            recyclerView.layoutManager = layoutManager
            adapter = DialogListAdapter(this, requireActivity().applicationContext, ArrayList())
            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Marks as selected each tag whose id equals filterId, clears the others, and redraws the tag
     * bar.
     */
    private fun updateTagSelection() {
        for (tag in viewModel.filterTags) {
            tag.selected = tag.id == viewModel.filterId
        }
        tagView.adapter?.notifyDataSetChanged()
    }

    // Slides the tag bar out of view (show == true) or back in by changing its top margin
    private fun animateTagView(show: Boolean) {
        // Each animation frame rewrites the top margin. With tagViewHeight 120, hiding at
        // interpolatedTime 0.5 gives a margin of -60, and showing at 0.25 gives -120 * 0.75 = -90.
        tagViewContainer?.let {
            val distance = -tagViewHeight
            val tagViewAnimation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    val params = tagViewContainer?.layoutParams as? ViewGroup.MarginLayoutParams
                    if (show) {
                        params?.topMargin = (distance * interpolatedTime).toInt()
                    } else {
                        params?.topMargin = (distance * (1 - interpolatedTime)).toInt()
                    }
                    tagViewContainer?.layoutParams = params
                }
            }
            // The animation lasts 500 ms. The listener below keeps isAnimating true for this whole
            // time, so the scroll callbacks wait for it to finish.
            tagViewAnimation.duration = 500
            tagViewAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    isAnimating = true
                }
                override fun onAnimationRepeat(animation: Animation) {
                }
                override fun onAnimationEnd(animation: Animation) {
                    isAnimating = false
                }
            })
            it.startAnimation(tagViewAnimation)
        }
    }

    /**
     * Registers the dialog, delete and pin observers, creates the adapter, and attaches the
     * pull-to-refresh, range-scroll and scroll-to-top handlers that drive the methods above.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        observeDialogs()
        observeDeleteState()
        observeResults()
        setupNewMessageButton()
        setupAdapter()
        setupScrollListener()
        swipe_refresh.setOnRefreshListener(this)
        recyclerView.onRangeScrollListener = this
        recyclerView.addScrollToTopButton(scroll_button)
    }

    /**
     * checkBusinessChanged runs first so that businessChanged is current for the check. The tag
     * bar is rebuilt only for a logged-in user with no loaded tags, a changed business or an empty
     * tag view, so an existing bar is kept.
     */
    override fun initViews(view: View, state: Bundle?) {
        viewModel.checkBusinessChanged()
        if (viewModel.userRepo.isUserLoggedIn) {
            if (viewModel.filterTags.isEmpty() || viewModel.businessChanged ||
                    tagView.items.size == 0) {
                setupTagView()
            }
        }
    }

    /**
     * When the list fits, the bar is also forced back into view, because onScrolledDown will no
     * longer move it.
     */
    private fun updateListFit() {
        if (isListFitScreen()) {
            listFitsScreen = true
            onScrolledUp()
        } else {
            listFitsScreen = false
        }
    }

    private fun handleNewDialog(dialog: JDialog?) {
        // Tracked only for a non-null private dialog with no new messages.
        if ((dialog?.news ?: 0) == 0 && dialog != null && dialog.type == JDialog.PRIVATE) {
            get<AnalyticsTracker>().trackChatOldMessage()
        }
    }

    /**
     * Upserts each dialog that the helper collected while this screen was away, redraws the list,
     * then clears the helper map so each change is applied only once.
     */
    private fun reloadDialogs() {
        val helper = viewModel.globalRepo?.helper
        helper?.dialogs?.values?.forEach { viewModel.upsertDialog(it) }
        refreshDialogList()
        helper?.dialogs?.clear()
    }

    /**
     * The values of helper.fieldErrors are dialog ids. Each one becomes selectedDialogId and is
     * removed through refreshDialogsIfNeeded. This method does not clear the map; onMessageEvent
     * clears it after the call.
     */
    private fun removeDeletedDialogs() {
        val helper = viewModel.globalRepo?.helper
        helper?.fieldErrors?.values?.forEach {
            viewModel.selectedDialogId = it
            refreshDialogsIfNeeded()
        }
    }

    /**
     * removeSelectedDialog reports whether the selected dialog was removed, and the list is
     * redrawn only in that case. With more than 3 rows that still overflow the screen, the bar is
     * left as it is. Otherwise it is shown again, because a short list can no longer scroll it
     * back.
     */
    private fun refreshDialogsIfNeeded() {
        if (viewModel.removeSelectedDialog()) {
            refreshDialogList()
            val size = adapter?.items?.size ?: 0
            if (size > 3 && !isListFitScreen()) {
                return
            }
            onScrolledUp()
        }
    }

    /**
     * Starts a first-page load and shows the loading indicator that matches whether the list is
     * empty.
     */
    private fun resetAndReload() {
        onRefresh()
        updateEmptyState()
    }

    /**
     * Reverses updateEmptyState: the toolbar title returns, and both progress views and the
     * no-network banner are hidden. Every observer calls this when a result arrives.
     */
    private fun showTitle() {
        makeVisible(tv_title)
        gone(cvg_toolbar_progress)
        gone(cvg_socket_transparent_progress_layout)
        setNoNetworkVisible(false)
    }

    /**
     * A tag click stores that tag's id as filterId and reloads from the first page. With no tags
     * the bar is hidden. Its height is read in post, after layout; until then tagViewHeight stays
     * 0 and the animation moves nothing.
     */
    private fun setupTagView() {
        viewModel.loadFilterTags()

        if (viewModel.filterTags.isNotEmpty()) {
            tagView.updateTags(
                    items = viewModel.filterTags,
                    animate = false,
                    selectable = true,
                    tagViewColor = TagViewColorData(),
                    onClick = { index: Int ->
                        viewModel.filterId = viewModel.filterTags[index].id
                        onRefresh()
                    })
        } else {
            tagViewContainer.visibility = View.GONE
        }

        tagViewContainer?.post {
            tagViewContainer?.let { tagViewHeight = it.height }
        }
    }

    /**
     * Every response stops the refresh spinner, which also allows the next page request. Non-empty
     * data or pinned items are merged into the view model. An empty first page (lastFetchedAt
     * null) clears the list to its header-only state. An empty later page ends paging.
     */
    private fun observeDialogs() {
        viewModel.dialogsLiveData?.observe(this, Observer { liveDataResult ->
            showTitle()
            swipe_refresh.isRefreshing = false
            liveDataResult?.result?.let { response ->
                val dialogList = response.data
                val pinnedList = response.pinned

                if ((dialogList?.isNotEmpty() == true) || (pinnedList?.isNotEmpty() == true)) {
                    viewModel.applyDialogResponse(response)
                    refreshDialogList()
                } else if (viewModel.lastFetchedAt == null) {
                    viewModel.dialogs.clear()
                    adapter?.items?.clear()
                    adapter?.showHeader = true
                    setupAdapter()
                } else {
                    viewModel.reachedLastPage = true
                }

                updateListFit()
                updateTagSelection()
            }
        })
    }

    /**
     * In the result pair, first says whether this is a pin (true) or an unpin, and second is the
     * dialog id. The list is redrawn only when the view model reports a change. A null result only
     * restores the title.
     */
    private fun observeResults() {
        viewModel.pinResultLiveData?.observe(this, Observer {
            if (it != null) {
                showTitle()
                val isPinEvent = it.first
                val changed = if (isPinEvent) viewModel.pinDialogById(it.second) else viewModel.unpinDialogById(it.second)
                if (changed) {
                    refreshDialogList()
                }
            } else {
                showTitle()
            }
        })
    }

    /**
     * Loading shows the progress views. Success cancels the notification for selectedDialogId (an
     * empty id when it is null) and removes that dialog from the list. Error clears
     * selectedDialogId, so a later refreshDialogsIfNeeded call does not remove that dialog.
     */
    private fun observeDeleteState() {
        viewModel.deleteResultLiveData?.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> updateEmptyState()
                is ApiResult.Success -> {
                    activity?.applicationContext?.let { it1 ->
                        NotificationHelper.cancelNotification(it1, viewModel.selectedDialogId
                                ?: "")
                    }
                    showTitle()
                    showToastRes(R.string.chat_message_success_delete)
                    refreshDialogsIfNeeded()
                }
                is ApiResult.Error -> {
                    viewModel.selectedDialogId = null
                    showTitle()
                    showToastRes(R.string.err_connection)
                }
            }
        })
    }

    /**
     * getContentIfNotHandled makes each result handled once. On success the found dialog opens
     * with an empty title, and needsReload is set false so returning here merges pending changes
     * instead of reloading.
     */
    private fun observeFindOrCreate() {
        viewModel.chatRepo?.findDialogLiveData?.observe(this, Observer { liveDataResult ->
            liveDataResult.getContentIfNotHandled()?.let { result ->
                when (result) {
                    is ApiResult.Loading -> {
                    }
                    is ApiResult.Success -> {
                        val dialog = result.response.result?.dialog
                        setNeedsReload(false)
                        handleNewDialog(dialog)
                        pushWithDelay(ChatMessageFragment.newInstance(
                                dialogId = dialog?.id ?: "",
                                dialogType = dialog?.type ?: 0,
                                dialogTitle = "",
                                dialogSuggestions = dialog?.suggestions))
                    }
                    is ApiResult.Error -> {
                    }
                    else -> {}
                }
            }
        })
    }

    private fun setupNewMessageButton() {
        val array = resources.getStringArray(R.array.chat_dialog_action_new_message_titles)
        val icons = resources.getStringArray(R.array.chat_dialog_action_new_message_icons)
        val colors = resources.getIntArray(R.array.chat_dialog_action_new_message_colors)
        val listItems = ArrayList<ListItem>()
        for (i in array.indices) {
            listItems.add(ListItem(icons[i], array[i], colors[i]))
        }

        // Tapping the new-message text records the event and opens the search screen through
        // openNewRequestFragment.
        new_message_text.setOnClickListener {
            EventTracker(appContext).trackEvent(EventTracker.EventType.CHAT_NEW_MESSAGE_BUSINESS, HashMap())
            openNewRequestFragment()
        }
    }

    /**
     * Only the positive button calls deleteDialog. Its outcome arrives through observeDeleteState,
     * which updates the list and shows a toast.
     */
    fun showDeleteDialog(chatDialog: JDialog) {
        activity?.let {
            val dialogBuilder = ThemedDialog.Builder(it)
            dialogBuilder.setIcon(Icon(getLocalizedString(R.string.icon_delete), ContextCompat.getColor(it.applicationContext, R.color.background_orange_dark)))
            dialogBuilder.setTitle(chatDialog.getDisplayTitle(context!!))
            dialogBuilder.setMessageText(getLocalizedString(R.string.chat_dialog_delete_message))
            dialogBuilder.setNegativeButton(getLocalizedString(R.string.act_cancel), { alertDialog, which -> alertDialog.dismiss() })
            dialogBuilder.setPositiveButton(getLocalizedString(R.string.act_delete), ThemedDialog.ButtonStyle.RED) { alertDialog, which ->
                viewModel.deleteDialog(chatDialog)
                alertDialog.dismiss()
            }
            dialogBuilder.setCancelable(true)
            dialogBuilder.create()?.show()
        }
    }

    /**
     * needsReload is set false so that onStart, when the user comes back, applies only the pending
     * helper changes instead of refetching.
     */
    fun openDialogChat(dialog: JDialog) {
        needsReload = false
        handleNewDialog(dialog)
        // Broadcast dialogs are titled by the broadcast region (parent label plus name). Other
        // dialogs use the second business region. A missing part becomes an empty string.
        val regionPrefix = if (dialog.type == JDialog.BROADCAST) {
            (dialog.broadcast?.region?.parentRegionLabel() ?: "") + (dialog.broadcast?.region?.name
                    ?: "")
        } else {
            dialog.secondBusiness?.completeRegionString() ?: ""
        }
        push(ChatMessageFragment.newInstance(
                dialogId = dialog.id,
                dialogType = dialog.type,
                dialogTitle = regionPrefix,
                dialogSuggestions = dialog.suggestions))
    }

    /**
     * The ids go into the bundle under fixed keys, and either may be null. withDelay chooses
     * pushWithDelay, which the sticky DISPLAY_REQUEST_FRAGMENT event uses.
     */
    fun openDialog(requestId: String?, dialogId: String? = null, withDelay: Boolean = false) {
        needsReload = false
        val chatRequestFragment = ChatRequestFragment()
        val bundle = Bundle()
        bundle.putString("bundle_key_dialog_id", dialogId)
        bundle.putString("bundle_key_request_id", requestId)
        chatRequestFragment.arguments = bundle
        if (!withDelay) {
            push(chatRequestFragment, false)
        } else {
            pushWithDelay(chatRequestFragment, false)
        }
    }

    /**
     * The cast throws if the host activity is not a MainActivity.
     */
    fun navigateToMain(fromChat: Boolean = false) {
        if (fromChat) {
            EventTracker(appContext).trackEvent(EventTracker.EventType.CHAT_NEW_REQUEST, HashMap())
        }
        (activity as MainActivity).openMainTab()
    }

    private fun openNewRequestFragment() {
        push(SearchFragment.create(2), false)
    }

    /**
     * While this screen is shown, socket events update viewModel.dialogs directly and then clear
     * the helper's pending maps, so onStart does not apply the same change a second time. Sticky
     * events are removed first so each is handled only once.
     */
    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            MessageType.SOCKET_CONNECTED -> {
                setNoNetworkVisible(!NetworkStatus.isOnline(context))
                resetAndReload()
            }
            MessageType.SOCKET_DISCONNECTED -> {
                // The spinner stops only when rows exist. An empty list keeps spinning as its
                // loading indicator.
                if ((adapter?.items?.size ?: 0) > 0) swipe_refresh.isRefreshing = false
            }
            MessageType.SOCKET_EVENT_NEW_BROADCAST -> {
                val dialog = event.input as JDialog
                // New broadcasts go through insertDialog. The message, response and pin events
                // below use upsertDialog, which replaces an existing entry.
                viewModel.insertDialog(dialog)
                refreshDialogList()
                viewModel.globalRepo?.helper?.dialogs?.clear()
            }
            MessageType.SOCKET_EVENT_NEW_MESSAGE, MessageType.SOCKET_EVENT_NEW_RESPONSE_TO_REQUEST, MessageType.SOCKET_EVENT_DIALOG_PINNED -> {
                val dialog = event.input as JDialog
                viewModel.upsertDialog(dialog)
                refreshDialogList()
                viewModel.globalRepo?.helper?.dialogs?.clear()
            }
            MessageType.SOCKET_EVENT_DIALOG_MUTE_CHANGE, MessageType.SOCKET_EVENT_MESSAGE_SEEN -> {
                val dialog = event.input as JDialog
                // mergeReceivedDialog reports whether anything changed, and only then is the list
                // redrawn.
                if (viewModel.mergeReceivedDialog(dialog)) {
                    refreshDialogList()
                }
                viewModel.globalRepo?.helper?.dialogs?.clear()
            }
            MessageType.SOCKET_EVENT_DIALOG_REMOVED -> {
                viewModel.selectedDialogId = event.input as String
                refreshDialogsIfNeeded()
                viewModel.globalRepo?.helper?.fieldErrors?.clear()
            }
            MessageType.UPDATE_DIALOG_LIST_TYPE -> {
                event.removeSticky()
                viewModel.filterId = event.input as String
                onRefresh()
            }
            MessageType.FIND_OR_CREATE_DIALOG -> {
                event.removeSticky()
                val businessSlug = event.input as String
                observeFindOrCreate()
                viewModel.loadForBusiness(businessSlug)
            }
            MessageType.DISPLAY_REQUEST_FRAGMENT -> {
                event.removeSticky()
                openDialog(event.input as String, withDelay = true)
            }
            MessageType.SOCKET_EVENT_MESSAGE_EDIT -> {
                val dialog = event.input as JDialog
                if (viewModel.mergeReceivedDialog(dialog, true)) {
                    refreshDialogList()
                }
            }
            MessageType.SOCKET_EVENT_MESSAGE_REMOVED -> {
                // The payload is a Pair whose first value says whether the removed message
                // belonged to a request. True removes the dialogs listed in fieldErrors, and false
                // reapplies the pending dialogs. A null payload makes the !! throw.
                val isRequest = (event.input as Pair<Boolean, String?>?)?.first!!
                if (isRequest) {
                    removeDeletedDialogs()
                    viewModel.globalRepo?.helper?.fieldErrors?.clear()
                } else {
                    reloadDialogs()
                }
            }
            else -> {}
        }
    }

    /**
     * An empty list shows the full-screen progress, plus the no-network banner when offline. A
     * list with rows stays visible, and the toolbar title is swapped for a small progress
     * indicator.
     */
    fun updateEmptyState() {
        if (adapter == null || adapter?.items.isNullOrEmpty()) {
            makeVisible(cvg_socket_transparent_progress_layout)
            setNoNetworkVisible(!NetworkStatus.isOnline(context))
        } else {
            gone(tv_title)
            makeVisible(cvg_toolbar_progress)
        }
    }

    /**
     * A user who is not logged in is sent to authentication and nothing else runs. A changed
     * business empties the list first. A set helper.loading flag forces a full reload and is
     * reset. A full reload drops the pending helper changes because the fresh page already has
     * them. Otherwise removals are applied before updates, and needsReload is set true again for
     * the next start.
     */
    override fun onStart() {
        super.onStart()
        if (!viewModel.userRepo.isUserLoggedIn) {
            (activity as MainActivity).pushFragment(ChatAuthenticationFragment.newInstance(ChatMainFragment::class.java.canonicalName
                    ?: ""))
            return
        } else if (viewModel.businessChanged) {
            viewModel.dialogs.clear()
            refreshDialogList()
        }

        viewModel.globalRepo?.helper?.let {
            if (it.loading) {
                needsReload = true
                it.loading = false
            }
        }

        if (needsReload) {
            resetAndReload()
            viewModel.globalRepo?.helper?.dialogs?.clear()
            viewModel.globalRepo?.helper?.fieldErrors?.clear()
        } else {
            removeDeletedDialogs()
            reloadDialogs()
            needsReload = true
        }
    }

    fun setItemHeight(height: Int) {
        itemHeight = height
    }

    fun setNeedsReload(reload: Boolean) {
        needsReload = reload
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
