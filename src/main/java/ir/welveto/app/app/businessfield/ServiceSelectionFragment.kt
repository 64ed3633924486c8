/*
 * Shows a selectable list of services under an optional parent service and keeps the user's picks
 * as removable tags. ServiceSearchViewModel owns the list, the selection and the tags. Its
 * filteredServices LiveData refills the adapter, and typed text starts a search after a 2-second
 * pause. Search results come back through the repository's searchResultLiveData and are grouped
 * into containers. SERVICE_SELECTED events and tag clicks change the selection, and each change
 * ends in updateSelectedServices to redraw tags and check marks. The accept button commits the
 * selection, posts an event and leaves the screen.
 */
package ir.welveto.app.app.businessfield

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.business.register.RegisterMainFragment
import ir.welveto.app.app.components.MyFragmentActivity
import ir.welveto.app.app.components.widgets.MyEditText
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.SearchBox
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.components.widgets.MyTagViewAdapter
import ir.welveto.app.app.components.widgets.smartrecyclerview.SmartRecyclerView
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.SimpleTextWatcher
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JService
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import org.koin.androidx.viewmodel.ext.android.viewModel

class ServiceSelectionFragment : BaseFragment() {
    private val viewModel by viewModel<ServiceSearchViewModel>()

    private var serviceAdapter: ServiceAdapter? = null

    // Debounced search handler
    var handler: Handler? = null
        /**
         * Writes stay inside the fragment; setupViews creates the handler only when none exists
         * yet.
         */
        private set
    /**
     * Posted by the search watcher and removed again on every new keystroke, so it runs once per
     * pause in typing, always with 0 as the first argument and the current parent id.
     */
    val refreshRunnable = Runnable {
        viewModel.searchServices(0, viewModel.parentServiceId)
    }

    override fun getTitleRes(): Int =
        R.string.title_business_field

    override fun getLayoutId(): Int =
        R.layout.fragment_service_selection

    /**
     * The search observer uses the fragment itself as lifecycle owner, not viewLifecycleOwner, so
     * it stays bound for the fragment's whole life rather than per view.
     */
    override fun resetShowcase() {
        super.resetShowcase()

        observeSearchResult()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Leaves the screen when no arguments were passed, since the lines below read them with
        // !!.
        if (arguments == null || arguments?.getInt("bundle_key_int") == null) pop()

        // Both observers use viewLifecycleOwner, so LiveData delivers to them only while the view
        // is at least started.
        observeServices()
        observeTags()

        // This is null when the key is absent, and it is reused as the parent for every search
        // this screen starts.
        viewModel.parentServiceId = arguments!!.getString("bundle_key_parent_id", null)
        // An empty category later sends openNextScreen back to RegisterMainFragment instead of a
        // named fragment.
        viewModel.category = arguments!!.getString("bundle_key_rate_previous_frag_complete_name", "")

        setupViews()

        // If filteredServices already holds a value, the observer above refills the list and no reload or
        // progress layout is needed.
        if (viewModel.filteredServices?.value == null) {
            view.findViewById<ConstraintLayout>(ResourceIds.progress_layout_container).makeVisible()
            viewModel.reloadServices()
        }
    }

    /**
     * Called when the search text becomes blank: it resets the view model, shows the idle search
     * box and takes the adapter out of search results.
     */
    private fun clearSearchState() {
        viewModel.reset()
        val container = requireView().findViewById<View>(ResourceIds.include_search_box_container)
        SearchBox.helper.updateState(container.rootView, SearchBox.SearchState.IDLE)
        serviceAdapter?.clearSearch()
    }

    private fun setupViews() {
        requireView().findViewById<SmartRecyclerView>(ResourceIds.recyclerView).layoutManager = LinearLayoutManager(view?.context)

        // The adapter starts empty, and the filteredServices observer fills its items.
        serviceAdapter = ServiceAdapter(this, ArrayList())
        requireView().findViewById<SmartRecyclerView>(ResourceIds.recyclerView).adapter = serviceAdapter

        requireView().findViewById<MyMaterialButton>(ResourceIds.accept_button).setOnClickListener {
            // proceed only when at least one item is selected
            val selected = viewModel.selection.selectedServices
            if (selected != null && selected.isNotEmpty()) {
                openNextScreen()
            } else {
                showToast(getLocalizedString( R.string.business_field_err_please_select))
            }
        }

        // Reusing an existing handler keeps refreshRunnable removable from the same queue it was
        // posted to.
        handler = handler ?: Handler()
        val container = requireView().findViewById<View>(ResourceIds.include_search_box_container)
        SearchBox.helper.bindClearButton(container.rootView)

        val searchEdit = requireView().findViewById<MyEditText>(ResourceIds.search_keyword_edit)
        searchEdit.hint = getLocalizedString(R.string.hint_search_category)
        setupSearchWatcher()
    }

    private fun observeServices() {
        // The list is cleared first, so a null or empty value leaves it empty instead of keeping
        // old rows; the progress layout is hidden in every case.
        viewModel.filteredServices?.observe(viewLifecycleOwner, Observer { serviceList ->
            serviceAdapter?.items?.clear()
            if (!serviceList.isNullOrEmpty())
                serviceAdapter?.items?.addAll(serviceList)
            updateSelectedServices()

            requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container).gone()
        })
    }

    private fun observeSearchResult() {
        viewModel.getServiceRepository().searchResultLiveData.observe(this, Observer { result ->
            when (result) {
                is ApiResult.Loading -> {
                    val container = requireView().findViewById<View>(ResourceIds.include_search_box_container)
                    SearchBox.helper.updateState(container.rootView, SearchBox.SearchState.SEARCHING)
                }

                is ApiResult.Success -> {
                    val container = requireView().findViewById<View>(ResourceIds.include_search_box_container)
                    SearchBox.helper.updateState(container.rootView, SearchBox.SearchState.IDLE)

                    // Containers are cleared and search mode is switched on even for an empty
                    // result, so no results means an empty grouped list.
                    serviceAdapter?.serviceContainers?.clear()
                    serviceAdapter?.searchMode = true

                    val items = result.response.result?.data

                    if (items != null && items.isNotEmpty()) {

                        // The view model's service list is replaced before groupServices so the
                        // containers are built from this result only.
                        viewModel.getServices().clear()
                        viewModel.getServices().addAll(items)

                        viewModel.groupServices()

                        if (viewModel.getContainers() != null && viewModel.getContainers().isNotEmpty()) {
                            serviceAdapter?.serviceContainers?.addAll(viewModel.getContainers())
                        }
                    }

                    updateSelectedServices()
                }

                is ApiResult.Error -> {
                    val container = requireView().findViewById<View>(ResourceIds.include_search_box_container)
                    SearchBox.helper.updateState(container.rootView, SearchBox.SearchState.IDLE)
                }
            }
        })
    }

    private fun observeTags() {
        viewModel.tagData.observe(viewLifecycleOwner, Observer {
            // The callback gets only a position, so the service id is read from the tag adapter's
            // item at that index before removing it from the selection.
            requireView().findViewById<MyTagView>(ResourceIds.tagView).updateTags(it,false,true, viewModel.getTagColors()) { tagIndex ->
                val tagAdapter = requireView().findViewById<MyTagView>(ResourceIds.tagView).adapter as MyTagViewAdapter
                val serviceId = tagAdapter.items[tagIndex].id
                viewModel.removeServiceById(serviceId)
                updateSelectedServices()
            }
        })
    }

    private fun setupSearchWatcher() {
        requireView().findViewById<MyEditText>(
            ResourceIds.search_keyword_edit
        ).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(text: Editable?) {
                super.afterTextChanged(text)

                // Trimming is used only to test for blank input; setQuery receives the untrimmed
                // text.
                val trimmed = text?.trim()

                if ((trimmed?.length ?: 0) > 0) {
                    viewModel.setQuery(text.toString())
                    // Debounce: typing "ab" within 2000 ms cancels the search posted after "a", so
                    // one search runs 2000 ms after "b".
                    handler?.removeCallbacks(refreshRunnable)
                    handler?.postDelayed(refreshRunnable, 2000)
                } else {
                    // Empty or whitespace-only text cancels any pending search and returns to the
                    // unfiltered state.
                    handler?.removeCallbacks(refreshRunnable)
                    clearSearchState()
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Commits the selection and leaves this screen.
     * - Inside MainActivity: pops back to the stored category fragment, or to RegisterMainFragment when none is stored.
     * - Inside MyFragmentActivity: pops all fragments.
     */
    private fun openNextScreen() {
        // The selection is committed and the update event posted before any navigation, so both
        // happen even when no activity is attached.
        viewModel.commitSelection()

        EventBusPoster.updateBusinessField()

        val activity = activity ?: return
        when (activity) {
            is MainActivity -> {
                val tabIndex = activity.fragNavController?.currentStackIndex

                // The category holds a fragment name to pop back to; when it is null or empty,
                // RegisterMainFragment's class name is the target.
                if (viewModel.category.isNullOrEmpty()) {
                    activity.popToFragment(tabIndex, RegisterMainFragment().javaClass.name)
                    return
                } else {
                    activity.popToFragment(tabIndex, viewModel.category ?: "")
                    return
                }

            }
            is MyFragmentActivity -> {
                activity.popAllFragments()
            }
        }
    }

    /**
     * Rebuilds the tags with the close icon text and re-marks the selected rows after any change
     * to the list or the selection.
     */
    private fun updateSelectedServices() {
        val closeIcon = getLocalizedString(R.string.icon_close_circle_fill)

        // build the tag list
        viewModel.buildTags(closeIcon)

        // mark the listed items that are selected
        viewModel.markSelected(serviceAdapter?.items!!)
        // A full refresh is used because marks may have changed on any row.
        serviceAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending search so it cannot run against a destroyed fragment.
        handler?.removeCallbacks(refreshRunnable)
    }

    /**
     * Opens the same screen one level down, passing on the category so the final pop still targets
     * the same fragment.
     */
    fun navigateToChild(parentId: String) {
        val fragment = ServiceSelectionFragment()
        val bundle = Bundle().apply {
            // same category path, to keep the flow
            putString("bundle_key_rate_previous_frag_complete_name", viewModel.category)

            // Only sets a value for this key; initViews checks the arguments, not this number.
            putInt("bundle_key_int", 0)

            // new parent
            putString("bundle_key_parent_id", parentId)
        }
        fragment.arguments = bundle

        // push/replace
        if (activity is MyFragmentActivity) {
            (activity as MyFragmentActivity).replaceFragment(fragment)
        } else {
            push(fragment)
        }
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)

        when (event.type) {
            MessageType.SERVICE_SELECTED -> {
                // The cast throws if a SERVICE_SELECTED event carries anything other than a
                // JService.
                val selectedItem = event.input as JService

                viewModel.toggleService(selectedItem)

                updateSelectedServices()
            }
            else -> {}
        }
    }
}
