/*
 * Lists the user's active sessions in a paged, pull-to-refresh RecyclerView and lets the user end
 * one session or all of them after a confirm dialog. Requests go through SessionViewModel, and
 * results come back through three LiveData observers that edit the shared item list. That list
 * holds a header built from the response's session field, one ActiveSessionItem per listed
 * session, and an EmptyItem when nothing else remains. resetShowcase registers the observers and
 * fetches page 1, while initViews wires the refresh layout, the scroll listener and the click
 * hooks. Several observer branches touch the lateinit scrollListener, so setupRecyclerView has to
 * have run before any result arrives.
 */
package ir.welveto.app.app.activesessions

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.session.ActiveSessionItem
import ir.welveto.app.app.session.SessionHeaderItem
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.helpers.recycler.EmptyItem
import ir.welveto.app.helpers.recycler.EndlessScrollListener
import ir.welveto.app.helpers.recycler.ViewClickHandler
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResActiveSession
import ir.welveto.app.models.view.Icon
import org.koin.androidx.viewmodel.ext.android.viewModel

class ActiveSessionFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Supplies page numbers for load-more; onRefresh resets it, a failed load steps it back, and
     * showing the empty item disables it.
     */
    private lateinit var scrollListener: EndlessScrollListener

    private val sessionViewModel: SessionViewModel by viewModel()

    override fun getScreenNameRes(): Int {
        return R.string.screen_my_sessions
    }

    override fun getTitleRes(): Int {
        return R.string.title_my_sessions
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_active_session
    }


    override fun getStatusBarColor(): Int {
        return ContextCompat.getColor(context!!, R.color.background_orange)
    }

    /**
     * Single list of rows shared by every observer and click handler; rebuildAdapter and
     * showEmptyState treat position 0 as the header.
     */
    private val itemAdapterList = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = FastAdapter.with(itemAdapterList)

    override fun resetShowcase() {
        super.resetShowcase()
        observeViewModel()
        // Always page 1 with PER_PAGE rows; later pages are requested by
        // scrollListener.onLoadMore.
        sessionViewModel.fetchSessions(1, PER_PAGE)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ConstraintLayout>(ResourceIds.simple_nav_bar_layout_container)!!
                .setBackgroundColor(ContextCompat.getColor(context!!, R.color.background_orange))
        setupRecyclerView()
        setupActions()
    }

    // A single remaining item means there are no other sessions to list
    private fun showEmptyState() {
        // An empty list (size 0) adds nothing, so the EmptyItem only appears next to a first item.
        // Disabling the listener stops further page requests once the empty state shows.
        if (itemAdapterList.adapterItems.size == 1) {
            itemAdapterList.add(EmptyItem(
                    iconRes = R.string.icon_smiley_sad,
                    messageRes = R.string.msg_empty_general))
            scrollListener.setEnabled(false)
        }
    }

    // Keeps only the first item of the list
    private fun rebuildAdapter() {
        // After clearing, exactly one item remains, so the showEmptyState call below always adds
        // the EmptyItem and stops paging.
        val item = itemAdapterList.getAdapterItem(0)
        itemAdapterList.clear()
        itemAdapterList.add(item)
        showEmptyState()
    }

    private fun setupRecyclerView() {
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh)!!
                .setOnRefreshListener(this)

        // onLoadMore receives the page number chosen by the listener; it uses the same PER_PAGE as
        // the first fetch and refresh.
        scrollListener = object : EndlessScrollListener(PER_PAGE) {
            override fun onLoadMore(page: Int) {
                sessionViewModel.fetchSessions(page, PER_PAGE)
            }
        }
        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)!!
                .addOnScrollListener(scrollListener)

        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)!!
                .adapter = fastAdapter
    }

    private fun setupActions() {
        // Accepting the dialog only sends the request; the list is cut back later, in the
        // terminateAllLiveData observer on success.
        val termAllViewHandler = ViewClickHandler(R.id.tv_terminateAll) { _: Int, _: SessionHeaderItem ->
            val ctx = context!!
            val builder = ThemedDialog.Builder(ctx)
            val warning = getLocalizedString(R.string.icon_warning)
            val warningColor = ContextCompat.getColor(ctx, R.color.background_yellow)
            builder.setIcon(Icon(warning, warningColor))
            builder.setTitle(getLocalizedString(R.string.sessions_msg_alert_dialog_title))
            builder.setMessageText(getLocalizedString(R.string.sessions_msg_alert_dialog_message))
            builder.setPositiveButton(
                    getLocalizedString(R.string.act_accept_secondary)) { dialogInterface, _ ->
                sessionViewModel.terminateAll()
                dialogInterface.dismiss()
            }
            builder.setNegativeButton(
                    getLocalizedString(R.string.act_cancel_secondary)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            builder.setCancelable(true)
            builder.create()?.show()
        }
        val removeSessionHandler = ViewClickHandler(R.id.btn_sessionRemove) { position: Int, item: ActiveSessionItem ->
            val ctx = context!!
            val builder = ThemedDialog.Builder(ctx)
            val warning = getLocalizedString(R.string.icon_warning)
            val warningColor = ContextCompat.getColor(ctx, R.color.background_yellow)
            builder.setIcon(Icon(warning, warningColor))
            builder.setTitle(getLocalizedString(R.string.session_msg_alert_dialog_title))
            builder.setMessageText(getLocalizedString(R.string.session_msg_alert_dialog_message))
            builder.setPositiveButton(
                    getLocalizedString(R.string.act_accept_secondary)) { dialogInterface, _ ->
                item.isRemoving = true
                itemAdapterList.set(position, item)
                val session = item.data
                sessionViewModel.removeSession(session.id)
                dialogInterface.dismiss()
            }
            builder.setNegativeButton(
                    getLocalizedString(R.string.act_cancel_secondary)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            builder.setCancelable(true)
            builder.create()?.show()
        }
        fastAdapter.addEventHook(termAllViewHandler)
        fastAdapter.addEventHook(removeSessionHandler)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun observeViewModel() {
        sessionViewModel.terminateAllLiveData?.observe(this, object : Observer<ApiResult<Any>?> {
            override fun onChanged(response: ApiResult<Any>?) {
                when (response) {
                    is ApiResult.Loading -> {
                        // Loading shows the blocking transparent progress overlay; the Success and
                        // Error branches both hide it again.
                        val group = requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)!!
                        group.visibility = View.VISIBLE
                    }

                    is ApiResult.Success -> {
                        val group = requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)!!
                        group.visibility = View.GONE
                        // On success only the header at position 0 survives, followed by the empty
                        // state.
                        rebuildAdapter()
                    }
                    is ApiResult.Error -> {
                        val group = requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)!!
                        group.visibility = View.GONE
                    }
                    else -> {}
                }
            }
        })

        sessionViewModel.sessionsLiveData?.observe(this, object : Observer<ApiResult<JResActiveSession>?> {
            override fun onChanged(response: ApiResult<JResActiveSession>?) {
                when (response) {
                    is ApiResult.Loading -> {
                        // Any page load, including load-more, turns on the refresh spinner.
                        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh)?.isRefreshing = true
                    }

                    is ApiResult.Success -> {
                        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh)?.isRefreshing = false
                        val result = response.response.result
                        // The header is appended whenever a response carries a session, so it
                        // lands at position 0 only when the list was empty before this response,
                        // as on the first fetch or after onRefresh.
                        result?.session?.let {
                            itemAdapterList.add(SessionHeaderItem(it))
                        }
                        val sessions = result?.sessions
                        if (sessions != null && sessions.isNotEmpty()) {
                            sessions.forEach { session ->
                                itemAdapterList.add(ActiveSessionItem(session))
                            }
                        } else {
                            // A page with no sessions shows the empty state only when the header
                            // alone is listed; on later pages the list is larger and nothing is
                            // added.
                            showEmptyState()
                        }
                    }
                    is ApiResult.Error -> {
                        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh)?.isRefreshing = false
                        // Steps the listener's page back after a failed load.
                        scrollListener.decrementPage()

                    }
                    else -> {}
                }
            }
        })

        sessionViewModel.removeSessionLiveData?.observe(this, object : Observer<ApiResult<Any>?> {
            override fun onChanged(response: ApiResult<Any>?) {
                when (response) {
                    is ApiResult.Success -> {
                        // The tag carries the removed session's id. Its String hashCode widened to
                        // Long (for instance -7 becomes -7L) is the identifier removed, and a null
                        // tag falls back to 0, so only rows whose identifier was derived the same
                        // way match.
                        val sessionId: String? = response.response.tag
                        itemAdapterList.removeByIdentifier((sessionId?.hashCode() ?: 0).toLong())
                        showEmptyState()
                    }
                    is ApiResult.Error -> {
                        // On failure the matching row keeps its place. Its removing flag is
                        // cleared and it is set again at its index so it rebinds in its normal
                        // state.
                        itemAdapterList.adapterItems.forEachIndexed { i: Int, item: IItem<out RecyclerView.ViewHolder> ->
                            if (item is ActiveSessionItem) {
                                if (item.identifier == (response.tag?.hashCode() ?: 0).toLong()) {
                                    item.isRemoving = false
                                    itemAdapterList.set(i, item)
                                }
                            }
                        }

                    }
                    else -> {}
                }

            }
        })
    }

    override fun onRefresh() {
        // Clears everything, header included; the page-1 response adds the header back, and
        // resetState restarts the listener's page count.
        itemAdapterList.clear()
        scrollListener.resetState()
        sessionViewModel.fetchSessions(1, PER_PAGE)
    }

    companion object {
        /**
         * Rows requested per page, for the first fetch, refresh and every load-more.
         */
        private const val PER_PAGE = 20
    }
}
