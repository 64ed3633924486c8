/*
 * Shows a selectable list of services and lets the user search it and confirm one choice. The list
 * comes either from a service list passed in the arguments, filtered to one parent level, or from
 * a fetch by service type. resetShowcase copies the arguments into the view model and subscribes
 * to its two live data streams, and initViews builds the views and either starts a fetch or fills
 * the adapter from the local list. Typing schedules a delayed search, and its results are grouped
 * into containers and shown in search mode. A SERVICE_SELECTED message stores the choice in the
 * shared session, and accept posts it as a sticky event and pops back.
 */
package ir.welveto.app.app.eventmap

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.SearchBox
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessfield.ServiceAdapter
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.SimpleTextWatcher
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JService
import ir.welveto.app.models.response.JResServiceArray
import ir.welveto.app.util.getColorCompat
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_chat_service_selection.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ServiceSelectionFragment : BaseFragment() {

    companion object Factory {
        /**
         * Builds the bundle read back by the getters below and by resetShowcase; parentId is
         * stored only when non-null, so reading it back gives null at the top level.
         */
        fun newInstance(
            previousFragmentCompleteName: String,
            parentId: String? = null,
            c2cEnabled: Boolean = false,
            localServices: ArrayList<JService>? = null,
            serviceType: Int = 0
        ): ServiceSelectionFragment {
            val fragment = ServiceSelectionFragment()
            val args = Bundle()
            args.putString(
                "bundle_key_rate_previous_frag_complete_name",
                previousFragmentCompleteName
            )
            parentId?.let { args.putString("bundle_key_parent_id", it) }
            args.putBoolean("bundle_key_enable_c2c_check", c2cEnabled)
            // The list may be null, in which case the localServices getter returns null.
            args.putParcelableArrayList("bundle_key_local_service_array", localServices)
            args.putInt("bundle_key_service_type", serviceType)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_chat_service_selection
    override fun getTitleRes(): Int = R.string.title_select_service
    private val viewModel by viewModel<ServiceSelectionViewModel>()
    private var serviceAdapter: ServiceAdapter? = null
    /**
     * Created once in setupViews and then reused, so callbacks posted earlier can still be removed
     * through the same instance.
     */
    var refreshHandler: Handler? = null
        private set

    /**
     * The query is not passed here; setQuery stores it in the view model before this runnable is
     * posted.
     */
    val refreshRunnable: Runnable = Runnable {
        viewModel.searchServices(serviceType, viewModel.parentId)
    }

    /**
     * Replaces the adapter items with the c2c-filtered list; an empty list still reaches
     * notifyDataSetChanged, so the screen is cleared. This does nothing until setupRecyclerView
     * has created the adapter.
     */
    private fun updateAdapter(services: ArrayList<JService>) {
        serviceAdapter?.items?.clear()
        if (!services.isNullOrEmpty()) serviceAdapter?.items?.addAll(
            viewModel.filterC2c(
                services
            )
        )
        serviceAdapter?.notifyDataSetChanged()
    }

    /**
     * Resets the view model's search state, returns the search box to idle and takes the adapter
     * out of search mode.
     */
    private fun clearSearchState() {
        viewModel.reset()
        SearchBox.helper.updateState(
            include_search_box_container.rootView,
            SearchBox.SearchState.IDLE
        )
        serviceAdapter?.clearSearch()
    }

    private val isC2cCheckEnabled: Boolean
        get() = arguments?.getBoolean("bundle_key_enable_c2c_check", false) ?: false

    /**
     * Null when there are no arguments or no list under the key; otherwise a new ArrayList holding
     * the parcelled items.
     */
    private val localServices: ArrayList<JService>?
        get() {
            val arrays = arguments ?: return null
            return ArrayList(
                arrays.getParcelableArrayList<JService>("bundle_key_local_service_array")
                    ?: return null)
        }

    /**
     * getInt without a default yields 0 for a missing key, the same as when there are no
     * arguments.
     */
    private val serviceType: Int
        get() = arguments?.getInt("bundle_key_service_type") ?: 0

    /**
     * Runs again after every SERVICE_SELECTED message, so the accept button always reflects
     * whether the session holds a selection.
     */
    private fun setupViews() {
        view?.hideSoftInput()
        setupRecyclerView()
        btn_accept.isEnabled = viewModel.userSession.selectedService != null
        btn_accept.setTextColor(
            context!!.getColorCompat(if (btn_accept.isEnabled) R.color.text_white_black else R.color.text_black_white)
        )
        btn_accept.setOnClickListener { submitSelection() }
        refreshHandler = refreshHandler ?: Handler()
        val rootView = include_search_box_container.rootView
        SearchBox.helper.bindClearButton(rootView)
        search_keyword_edit.hint = getLocalizedString(R.string.hint_search_category)
        setupSearchListener()
    }

    /**
     * Each emission replaces the list and hides the progress overlay that initViews shows before a
     * fetch.
     */
    private fun observeServices() {
        viewModel.servicesLiveData?.observe(this, object : Observer<ArrayList<JService>> {
            override fun onChanged(services: ArrayList<JService>) {
                updateAdapter(services)
                progress_layout_container?.gone()
            }

        })
    }

    /**
     * Maps the repository's search state onto the search box; only Success changes the list.
     */
    private fun observeSearchResults() {
        viewModel.getServiceRepository()?.searchResultLiveData.let {
            if (it == null) return@let
            it.observe(this,
                object : Observer<ApiResult<JResServiceArray?>?> {
                    override fun onChanged(result: ApiResult<JResServiceArray?>?) {
                        if (result == null) return
                        when (result) {
                            is ApiResult.Loading -> {
                                val rootView =
                                    include_search_box_container.rootView
                                SearchBox.helper.updateState(
                                    rootView,
                                    SearchBox.SearchState.SEARCHING
                                )
                            }
                            is ApiResult.Success -> {
                                val rootView =
                                    include_search_box_container.rootView
                                SearchBox.helper.updateState(
                                    rootView,
                                    SearchBox.SearchState.IDLE
                                )
                                // Containers are cleared before the data is checked, so an empty
                                // response shows no groups instead of stale ones.
                                serviceAdapter?.serviceContainers?.clear()
                                serviceAdapter?.searchMode = true
                                if (result.response.result?.data.isNullOrEmpty().not()) {
                                    // Replaces the view model's services with the c2c-filtered
                                    // response, and groupServices then builds the containers
                                    // copied into the adapter.
                                    viewModel.getServices().clear()
                                    viewModel.getServices().addAll(viewModel.filterC2c(result.response.result?.data!!))
                                    viewModel.groupServices()
                                    if (viewModel.getContainers().isNullOrEmpty().not()) {
                                        serviceAdapter?.serviceContainers?.addAll(viewModel.getContainers())
                                    }
                                }
                                serviceAdapter?.notifyDataSetChanged()
                            }
                            is ApiResult.Error -> {
                                val rootView =
                                    include_search_box_container.rootView
                                SearchBox.helper.updateState(
                                    rootView,
                                    SearchBox.SearchState.IDLE
                                )
                            }
                        }
                    }
                })
        }
    }


    private fun setupSearchListener() {
        search_keyword_edit.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                // Whitespace-only text counts as empty, e.g. "  " trims to length 0 and takes the
                // clear branch.
                if ((s?.trim()?.length ?: 0) > 0) {
                    viewModel.setQuery(s.toString())
                    // Debounce the search request while the user is typing
                    refreshHandler?.removeCallbacks(refreshRunnable)
                    // Every change cancels the pending run, so the search fires 2000 ms after the
                    // last keystroke.
                    refreshHandler?.postDelayed(refreshRunnable, 2000)
                } else {
                    viewModel.setQuery("")
                    // Cancels a pending search so it cannot refill results after they are cleared.
                    refreshHandler?.removeCallbacks(refreshRunnable)
                    clearSearchState()
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Does nothing when no service is selected. The event is sticky so the screen popped back to
     * can still receive the choice.
     */
    private fun submitSelection() {
        viewModel.userSession.selectedService.let {
            if (it != null) {
                EventBusPoster.serviceSelectedSticky(
                    it
                )
                (activity as MainActivity).popBackTo(
                    complete = viewModel.previousCompleteName ?: ""
                )
            }
        }
    }

    /**
     * Drops a pending search so it does not run after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        refreshHandler?.removeCallbacks(refreshRunnable)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setupViews()
        // A fetch runs only when nothing is loaded and no local list was given. A local list is
        // filtered to the current parent, and the adapter is filled only if that level has items.
        if (viewModel.servicesLiveData?.value == null && viewModel.localServices.isNullOrEmpty()) {
            viewModel.fetchServices(serviceType)
            progress_layout_container.makeVisible()
        } else if (viewModel.localServices.isNullOrEmpty().not()) {
            viewModel.filterByParent(
                viewModel.localServices!!,
                viewModel.parentId
            ).let {
                if (it.isNullOrEmpty().not()) updateAdapter(it)
            }
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // Uses arguments!!, so the fragment must be built through newInstance.
        viewModel.parentId = arguments!!.getString("bundle_key_parent_id", null)
        viewModel.previousCompleteName = arguments!!.getString(
            "bundle_key_rate_previous_frag_complete_name",
            ""
        )
        viewModel.c2cEnabled = isC2cCheckEnabled
        viewModel.localServices = localServices
        observeServices()
        observeSearchResults()
        // At the top level any earlier selection is cleared, while deeper levels keep it as the
        // user moves down the tree.
        if (viewModel.parentId == null) {
            viewModel.clearSelectedService()
        }
    }


    /**
     * Stores the selection in the session, highlights it in the adapter and reruns setupViews so
     * the accept button turns on.
     */
    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            MessageType.SERVICE_SELECTED -> {
                viewModel.userSession.selectedService = event.input as JService
                serviceAdapter?.selectedId = (event.input as JService).id
                setupViews()
            }
            else -> {}
        }
    }

    /**
     * The first call creates the adapter with an empty list that updateAdapter or search results
     * fill later; later calls only resync the highlighted id.
     */
    fun setupRecyclerView() {
        if (serviceAdapter == null) {
            rv_service.layoutManager =
                LinearLayoutManager(view?.context)
            val services = ArrayList<JService>()
            serviceAdapter = ServiceAdapter(
                fragment = this,
                items = services,
                selectable = true,
                selectedId = viewModel.userSession.selectedService?.id ?: ""
            )
            rv_service.adapter = serviceAdapter
        } else {
            serviceAdapter?.selectedId = viewModel.userSession.selectedService?.id ?: ""
            serviceAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Pushes the next level with the same return target, c2c flag, local list and type, so every
     * level pops back to the same screen.
     */
    fun openNextLevel(parentId: String) {
        push(
            newInstance(
                viewModel.previousCompleteName ?: "",
                parentId,
                isC2cCheckEnabled,
                viewModel.localServices,
                serviceType
            )
        )
    }

}
