/*
 * Shows a paged feed of posts filtered by a selected service, a request id, sort options and the
 * user's stored region, with all filter and paging state kept in FeedFilterViewModel. User actions
 * such as tag taps, the clear-filter icon, swipe refresh and bus events first change that state
 * and then call resetFeedState, which clears the chosen fields and calls viewModel.reloadAll.
 * Results come back through LiveData observers registered in resetShowcase, which merge each page
 * into viewModel.feedItems, the same list the FeedAdapter renders. A null postDate marks a
 * first-page load across every observer, and a set postDate marks a later page. A separate chain
 * asks for location permission, offers the detected region in a dialog, stores the choice in
 * MySharedPref and reloads the feed.
 */
package ir.welveto.app.app.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.showcase.ui.ShowcaseController
import com.androidisland.ezpermission.EzPermission
import ir.welveto.app.R
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.components.widgets.MyTagViewAdapter
import ir.welveto.app.app.components.widgets.MyTagView.TagItem
import ir.welveto.app.app.fragmentmap.ShowcaseProvider
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.app.businessmap.BusinessesOnMapFragment
import ir.welveto.app.app.feed.FeedPostPresenter
import ir.welveto.app.app.feed.ItemStateListener
import ir.welveto.app.app.feed.PostActionsPresenter
import ir.welveto.app.app.home.FeedFilterViewModel.ResetType
import ir.welveto.app.app.feed.home.FeedAdapter
import ir.welveto.app.app.scenarios.location.LocationSelectActivity
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.app.search.SearchFragment
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.SeenFeedTracker
import ir.welveto.app.helpers.location.LocationTracker
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.JService
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.TagViewColorData
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.addScrollToTopButton
import ir.welveto.app.util.cityRegionLabel
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener
import kotlinx.android.synthetic.main.activity_main.activity_main_container
import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.get
import kotlin.collections.ArrayList

class HomeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseFragment.BackHandler, ItemStateListener {
    /**
     * Scoped to this fragment, so the feed items, filter stack and flags live in the view model
     * rather than in the fragment's fields.
     */
    private val viewModel: FeedFilterViewModel by lazy {
        ViewModelProviders.of(this).get(FeedFilterViewModel::class.java)
    }

    /**
     * Guards reloadFeed against starting a second load. reloadFeed sets it, and the feed observer
     * clears it on every delivery, including empty or null ones.
     */
    private var loading: Boolean = false
    /**
     * Held only so showcase code can read it through getAnchorView; nothing in this class sets it
     * except setAnchorView.
     */
    private var anchorView: View? = null
    private var adapter: FeedAdapter? = null
    /**
     * Filled in scheduleHomeShowcase with the tag list's view at position 0, just before the home
     * showcase is displayed.
     */
    private var firstTagChild: View? = null

    /**
     * A detected location the user has not yet accepted or rejected. It is kept so onStart can
     * show the dialog again when the callback arrived while the fragment was hidden.
     */
    private var pendingLocation: LocationData? = null


    /**
     * Passed to MainActivity.requestLocationPermission. It always records the location, but only
     * opens the dialog when the fragment is both visible and resumed; otherwise onStart shows it
     * later.
     */
    private var locationCallback: (LocationData) -> Unit = { location ->
        setPendingLocation(location)
        if (isVisible && isResumed) {
            showPossibleLocationDialog(location)
        }
    }

    /**
     * Returns at once when a region is already stored. It also returns silently when the rationale
     * would not be shown now, was shown before and permission is still not granted. Otherwise it
     * saves the current rationale state. With permission and location services it goes straight to
     * fetching; without them it shows the explanation dialog. Example on first launch: no region,
     * rationale false, stored flag false, not granted, so no early return and the dialog appears.
     */
    private fun checkLocationPermission() {
        val sharedPreferences = get<MySharedPref>()
        if (sharedPreferences.userRegion != null) return
        val showRationale = shouldShowRequestPermissionRationale(
            activity ?: throw NullPointerException(),
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (!showRationale && sharedPreferences.locationPermissionRationale &&
            !EzPermission.isGranted(activity ?: throw NullPointerException(), Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            return
        }
        sharedPreferences.locationPermissionRationale = showRationale
        if (EzPermission.isGranted(activity ?: throw NullPointerException(), Manifest.permission.ACCESS_FINE_LOCATION) &&
            LocationTracker.isLocationEnabled(fragmentContext ?: throw NullPointerException())
        ) {
            proceedToGettingLocation()
            return
        }
        showLocationPermissionDialog()
    }

    /**
     * A specific service makes this a category screen; the "all" service keeps it as the home
     * screen.
     */
    override fun getScreenNameRes(): Int
        {
            return if (viewModel.selectedService.id != "all") R.string.screen_category_posts else R.string.screen_home
        }

    private fun shouldShowRequestPermissionRationale(
        activity: Activity, permission: String
    ) = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /**
     * Stops presenter and adapter work, such as playing media or timers held by them, while the
     * fragment is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        eventHandler?.onPause()
        adapter?.pause()
    }


    override fun onResume() {
        super.onResume()

        // refreshed becomes true after the first non-empty page arrives, so every later resume
        // restarts from page one, drops callFrom and refreshes the location label.
        if (viewModel.refreshed) {
            resetFeedState(ResetType.PAGE_RESET, ResetType.CALL_FROM_RESET)
            swipe_refresh.isRefreshing = true
            updateLocationTag(viewModel.getUserLocationLabel())

        }
    }

    override fun onStart() {
        super.onStart()
        // On the first start this creates the adapter; on later starts it only rebinds the rows,
        // because the adapter is kept in a field.
        setupRecyclerView()
        // a region picked on another screen's label was saved while this screen was stopped
        onUserLocationUpdated()

        // Posted so the scroll and reset run after the list has been laid out. The reset also
        // clears the request id and callFrom, so the feed restarts unfiltered by them.
        if (viewModel.refreshBusinessId()) {
            recyclerView.post {
                recyclerView?.let { recyclerView ->
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    layoutManager.scrollToPosition(0)
                }
                resetFeedState(ResetType.PAGE_RESET, ResetType.REQUEST_ID_RESET, ResetType.CALL_FROM_RESET)
            }
        }

        // A location detected while the fragment was stopped is offered here, unless a reset is
        // still pending in the view model.
        if (viewModel.resetPending.not()) {
            pendingLocation?.let { location ->
                showPossibleLocationDialog(location)
            }
        }
    }

    override fun onRefresh() {
        // Swipe refresh keeps every filter and only restarts paging from page one.
        refreshFeed(false)
    }

    /**
     * New sort options keep the service and request id, and only restart paging.
     */
    override fun onPairChanged(sortOptions: Pair<String, String>) {
        viewModel.setSortOptions(sortOptions)
        resetFeedState(ResetType.PAGE_RESET)
        swipe_refresh.isRefreshing = true

    }

    /**
     * When a filter is active and the screen is not in filtered mode, back acts like the
     * clear-filter icon and steps up one service level. Returning false leaves the back press to
     * the default handling.
     */
    override fun handleBackPress(): Boolean {
        if (viewModel.hasActiveFilter() && !viewModel.filtered) {
            tv_clear_filter_icon.performClick()
            return true
        }
        return false
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)

        when (event.type) {
            MessageType.USER_LOCATION_UPDATE -> {
                onUserLocationUpdated()
            }

            MessageType.SWITCH_HOME_SERVICE_SELECTED -> {
                // Any input other than a Pair is ignored without changing state.
                val (service, requestId) = event.input as? Pair<*, *>
                    ?: return
                // A null service falls back to the "all" service.
                viewModel.selectedService = service as JService? ?: viewModel.createAllService()
                viewModel.callFrom = requestId as String?
                if (viewModel.selectedService.hasChild) {
                    viewModel.selectedServices.add(viewModel.selectedService)
                }
                // callFrom is not reset here, so the value just assigned reaches the reload.
                resetFeedState(ResetType.PAGE_RESET, ResetType.REQUEST_ID_RESET)
            }

            MessageType.SWITCH_HOME_REQUEST_ID -> {
                // Removed so a sticky copy is not delivered again when the fragment next
                // subscribes.
                removeSticky(event)
                tagViewContainer.gone()
                setClearFilterHidden(false)
                // The request id is set only once the fragment is resumed and 500 ms have passed.
                // The reset list leaves out REQUEST_ID_RESET, so the new id survives into the
                // reload.
                lifecycleScope.launchWhenResumed {
                    delay(500)
                    viewModel.requestId = event.input as String
                    resetFeedState(ResetType.PAGE_RESET, ResetType.SERVICE_ID_RESET, ResetType.CALL_FROM_RESET)
                }
            }

            MessageType.UPDATE_HOME_WITH_REQUEST_ID -> {
                removeSticky(event)
                // Same state change as the request-id switch above, but applied at once instead of
                // waiting for resume and a delay.
                viewModel.requestId = event.input as String
                tagViewContainer.gone()
                setClearFilterHidden(false)
                resetFeedState(ResetType.PAGE_RESET, ResetType.SERVICE_ID_RESET, ResetType.CALL_FROM_RESET)


            }

            else -> {
            }
        }
    }


    override fun onStateChanged(style: ItemStateListener.ExpandState) {
        // The style applies to every row, so the whole list is rebound rather than single items.
        adapter?.postStyleShow = style
        adapter?.notifyDataSetChanged()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val items_ = viewModel.feedItems
        // a region picked on another screen is adopted before the feed loads, so no load goes out for the old one
        onUserLocationUpdated()
        // A first page is requested only when nothing has loaded yet (no postDate and no items) or
        // after a page has already arrived once. A retained list that is still mid-load is shown
        // as it stands.
        if ((viewModel.postDate == null && items_.isEmpty()) || viewModel.refreshed) {
            resetFeedState(ResetType.PAGE_RESET)
            swipe_refresh.isRefreshing = true
        }



        ViewCompat.setElevation(navBar, 0f)
        ViewCompat.setElevation(tagViewContainer, 0f)
        search_button_view.setOnClickListener {

            EventTracker(fragmentContext).trackEvent(EventTracker.EventType.SEARCH_ICON, hashMapOf())
            // The current service is passed to search unless it is the "all" service.
            if (viewModel.selectedService.id == "all") {
                push(SearchFragment.create(1), false)
            } else {
                push(SearchFragment.create(1, service = viewModel.selectedService), false)
            }
        }
        map_button_view.setSafeOnClickListener {
            push(BusinessesOnMapFragment(), false)
        }




        setupClearFilterButton()
        // filtered means the screen was opened as a filtered list, so it shows the simple bar
        // instead of the main nav bar and tags.
        setSimpleNavBarMode(!viewModel.filtered)
        setBackHandler(this)
        setupBackKeyListener()


        // Called again after each non-empty page and after services arrive; it only shows when its
        // conditions hold.
        showProfileShowcase()
    }

    /**
     * When location services are off, it asks for a settings change. An OK result comes back
     * through onActivityResult, which calls this method again. When services are on, it waits
     * until resumed plus 500 ms and then asks the host activity; nothing happens if the host is
     * not MainActivity.
     */
    private fun proceedToGettingLocation() {
        if (!LocationTracker.isLocationEnabled(fragmentContext ?: throw NullPointerException())) {
            LocationTracker.checkLocationSettings(this)
        } else {
            lifecycleScope.launchWhenResumed {
                delay(500)
                (activity as? MainActivity)?.requestLocationPermission(getLocationCallback())
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with request code 1100 retries. A cancel or any other code leaves the
        // location flow stopped.
        if (requestCode == 1100 && resultCode == Activity.RESULT_OK) {
            proceedToGettingLocation()
        }
    }

    private fun showPossibleLocationDialog(location: LocationData) {
        // Sets the view model flag on every call, before the dialog is built.
        viewModel.locationDialogShown = true
        ThemedDialog.Builder(context ?: throw NullPointerException()).apply {
            setIcon(
                Icon(
                    getLocalizedString(R.string.icon_target), ContextCompat.getColor(
                        activity?.applicationContext ?: throw NullPointerException(), R.color.background_blue
                    )
                )
            )
            // Title and message both have their placeholder filled with the location's city and
            // region label.
            setTitle(
                getLocalizedString(R.string.possible_location_dialog_msg_title)
                    .fillPlaceholders(location.cityRegionLabel)
            )
            setMessageText(
                getLocalizedString(R.string.possible_location_dialog_msg_message)
                    .fillPlaceholders(location.cityRegionLabel)
            )
            // Rejecting the suggestion drops the pending location and opens the manual picker.
            setNegativeButton(getLocalizedString(R.string.possible_location_dialog_act_manual)) { dialog, _ ->
                setPendingLocation(null)
                pickUserLocation()
                dialog.dismiss()
            }
            // Accepting stores city, region and coordinates, then clears the pending location so
            // onStart does not offer it again.
            setPositiveButton(getLocalizedString(R.string.possible_location_dialog_act_store_location), ThemedDialog.ButtonStyle.BLUE) { dialog, _ ->
                val sharedPreferences = get<MySharedPref>()
                sharedPreferences.putUserLocation(location.city, location.region, location.latLng)
                setPendingLocation(null)
                updateLocationTag(location.cityRegionLabel)
                dialog.dismiss()
            }
            // Cancelling with back or an outside tap runs neither button, so pendingLocation stays
            // set and the dialog returns on the next start.
            setCancelable(true)
        }.create()?.show()
    }

    /**
     * Opens the picker pre-filled with the stored location, which may be null on every field. A
     * result is kept only when both city and region are non-null; anything else is ignored.
     */
    private fun pickUserLocation() {
        val sp = get<MySharedPref>()
        val userLocationData = sp.userLocationData
        LocationSelectActivity.start(
            activity ?: throw NullPointerException(),
            false, userLocationData?.city,
            userLocationData?.region,
            userLocationData?.latLng
        ) { location ->
            if (location?.city != null && location.region != null) {
                sp.putUserLocation(location.city, location.region, location.latLng)
                updateLocationTag(location.cityRegionLabel)
                // Lets the view model compare against the newly stored location and, if it reports
                // a change, reload page one.
                onUserLocationUpdated()
                EventTracker(fragmentContext).trackEvent(
                    EventTracker.EventType.LOCATION_CHANGE, hashMapOf()
                )
            }
        }
    }

    // A location stored elsewhere refreshes the location tag and restarts the feed from page 1
    private fun onUserLocationUpdated() {
        // Nothing happens unless refreshUserLocation returns true. Setting locationChanged also
        // keeps the profile showcase from being offered.
        if (viewModel.refreshUserLocation()) {
            updateLocationTag(viewModel.getUserLocationLabel())
            viewModel.locationChanged = true
            resetFeedState(ResetType.PAGE_RESET)
        }
    }

    /**
     * Renames every item whose id is "location" but only refreshes position 0, matching
     * showTagList, which treats position 0 as the location tag. The rename is skipped when the
     * adapter is not a MyTagViewAdapter.
     */
    private fun updateLocationTag(location: String) {
        val adapter = tagView?.adapter as? MyTagViewAdapter
        adapter?.items?.forEach {
            if (it.id == "location") {
                it.name = location
            }
        }
        tagView?.adapter?.notifyItemChanged(0)
    }

    /**
     * Explains why location is needed. Accepting continues to the settings and permission request;
     * cancelling only closes the dialog.
     */
    private fun showLocationPermissionDialog() {
        ThemedDialog.Builder(context ?: throw NullPointerException()).apply {
            setIcon(
                Icon(
                    getLocalizedString(R.string.icon_target), ContextCompat.getColor(
                        activity?.applicationContext ?: throw NullPointerException(), R.color.background_blue
                    )
                )
            )
            setTitle(
                getLocalizedString(R.string.location_permission_dialog_msg_title)
            )
            setMessageText(
                getLocalizedString(R.string.location_permission_dialog_msg_message)
            )
            setNegativeButton(getLocalizedString(R.string.act_cancel)) { dialog, _ ->
                dialog.dismiss()
            }

            setPositiveButton(
                getLocalizedString(R.string.location_permission_dialog_act_accept),
                ThemedDialog.ButtonStyle.BLUE
            ) { dialog, _ ->
                proceedToGettingLocation()
                dialog.dismiss()
            }
            setCancelable(true)
        }.create()?.show()
    }

    fun getAnchorView() = anchorView

    fun getFirstTagChild() = firstTagChild

    private fun setupClearFilterButton() {

        tv_clear_filter_icon.setOnClickListener {
            // In filtered mode the icon closes this screen instead of changing filters.
            if (viewModel.filtered) {
                pop()
                return@setOnClickListener
            }
            // Step back one service level, or fall back to all services
            if (viewModel.selectedServices.size > 1 && viewModel.selectedService.id != "all") {
                // When containsService reports the selected id, the top of the stack is removed
                // and the one below becomes selected. For example, with P then C and C selected, C
                // is removed and P is selected. A selected leaf that was never pushed leaves the
                // stack as it is and moves selection to the stack's last entry.
                if (viewModel.containsService(viewModel.selectedService.id)) {
                    viewModel.selectedServices.removeAt(viewModel.selectedServices.size - 1)
                    viewModel.selectedService = viewModel.selectedServices.last()
                } else {
                    viewModel.selectedService = viewModel.selectedServices.last()
                }
            } else {

                // With one or no stacked services, or with "all" already selected, the filter
                // falls back to all services.
                viewModel.selectedService = viewModel.createAllService()
            }
            // Sort options are kept; the request id and callFrom are cleared along with paging.
            resetFeedState(
                ResetType.PAGE_RESET, ResetType.REQUEST_ID_RESET, ResetType.CALL_FROM_RESET
            )
            swipe_refresh.isRefreshing = true

        }
    }
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }


    override fun getLayoutId(): Int =
        R.layout.fragment_home

    override fun getMenuRes(): Int =
        0

    fun setAnchorView(anchorView: View?) {
        this.anchorView = anchorView
    }

    fun setPendingLocation(pendingLocation: LocationData?) {
        this.pendingLocation = pendingLocation
    }


    fun setFirstTagChild(firstTagChild: View?) {
        this.firstTagChild = firstTagChild
    }

    fun getLocationCallback(): (LocationData) -> Unit {
        return locationCallback
    }

    /**
     * A load already in progress makes this a no-op. With default set, selection moves to the
     * "all" tag. A position of zero or more selects that tag's service, while -1 without default
     * keeps the current service. loading is cleared only by the feed observer.
     */
    private fun reloadFeed(position: Int = -1, default: Boolean = false) {
        if (loading) return // Don't reload if already loading
        loading = true

        if (default) {
            viewModel.selectedService = viewModel.allTag.data as JService
        } else if (position > -1) {

            // Throws if the tag view has no adapter at this point.
            viewModel.selectedService = tagView.adapter?.let {
                (it as MyTagViewAdapter).items[position].data as JService
            }!!
        }
        resetFeedState(
            ResetType.PAGE_RESET, ResetType.REQUEST_ID_RESET
        )
        swipe_refresh.isRefreshing = true

    }

    /**
     * The adapter is built once around viewModel.feedItems, the same list the observer mutates.
     * Later calls only rebind it.
     */
    private fun setupRecyclerView() {
        if (adapter == null) {
            recyclerView.layoutManager = LinearLayoutManager(view?.context)

            adapter =
                FeedAdapter(this, PostActionsPresenter(this, viewModel), context!!, viewModel.feedItems)

            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    private fun updateTagSelection() {
        val adapter = tagView.adapter as MyTagViewAdapter
        // Exactly the tags whose id equals the selected service's id are marked selected; all
        // others are cleared.
        adapter.items.forEach { it.selected = it.id == viewModel.selectedService.id }
    }


    private fun showProfileShowcase() {
        // True only on the first page, after both sortChanged and tagsChanged are set, and while
        // locationChanged is false. Once the home showcase, a location update or the
        // disable-showcase argument sets locationChanged, the profile showcase is not offered.
        val fromHome = viewModel.postDate == null && viewModel.sortChanged && viewModel.tagsChanged && !viewModel.locationChanged
        val container = activity?.activity_main_container ?: throw NullPointerException()
        val tutorialParams = (activity as BaseActivity).buildTutorialParams()
        ShowcaseController(container, tutorialParams).toggleCoverView(
            fragmentContext ?: throw NullPointerException(),
            scenario = ShowcaseProvider.ShowcaseScenario.PROFILE_FRAGMENT, shouldShowcase = fromHome
        ) {
            // Completing or skipping the profile cover continues into the home showcase.
            showShowcase()
        }
    }

    private fun addTagFilter(position: Int) {
        val adapter = tagView.adapter as MyTagViewAdapter

        // Leaf services and the "all" tag are not pushed, which is why the clear-filter logic
        // handles a selected service that is missing from the stack.
        if (adapter.items[position].id != "all") {
            val selectedService = viewModel.findServiceById(adapter.items[position].id)

            selectedService?.takeIf { it.hasChild }
                ?.let {
                    viewModel.selectedServices.add(it)
                }
        }
    }


    private fun showTagList(tags: ArrayList<TagItem>, hasLocationTag: Boolean) {

        // Tags use single choice and are not selectable by the view itself; selection is set
        // through updateTagSelection.
        tagView.updateTags(
            items = tags, selectable = false, singleChoice = true, tagViewColor = TagViewColorData(
                backgroundSelected = R.color.home_tag_view_background_selected_orange,
                textSelected = R.color.home_tag_view_text_selected_white
            )
        ) { position ->
            if (position == 0 && hasLocationTag && viewModel.loaded.not()) {
                pickUserLocation()
            } else {
                addTagFilter(position)

                // addTagFilter runs first so the stack already holds the tapped parent service
                // when the reload is requested.
                reloadFeed(position)
                get<AnalyticsTracker>().trackHomeFilterCategory((tagView.adapter as MyTagViewAdapter).items[position].name)

            }
        }


    }

    /**
     * With switchFilterMode, every filter is cleared and the main nav bar returns. Without it,
     * only paging restarts.
     */
    private fun refreshFeed(switchFilterMode: Boolean) {
        if (switchFilterMode) {
            setSimpleNavBarMode(true)
            resetFeedState(
                ResetType.PAGE_RESET, ResetType.REQUEST_ID_RESET, ResetType.SERVICE_ID_RESET, ResetType.CALL_FROM_RESET
            )
        } else {
            resetFeedState(ResetType.PAGE_RESET)
        }
    }

    private fun restoreArguments() {
        // Reads the keys written by newInstance. A missing request id becomes an empty string, and
        // a missing service becomes the "all" service.
        viewModel.requestId = arguments?.getString("bundle_key_request_id") ?: ""
        viewModel.selectedService = arguments?.getParcelable<JService>("bundle_key_service") ?: viewModel.createAllService()
        viewModel.callFrom = arguments?.getString("bundle_key_call_from")
        if (arguments?.getBoolean("bundle_key_disable_showcase") == true) {
            viewModel.locationChanged = true
        }

        viewModel.setSortOptions(readSortOptions())
    }


    /**
     * newInstance stores an empty string for each half of a null pair, so the blank check turns
     * them back into null. Example: newInstance(sortOptions = null) writes "" and "", and this
     * returns null.
     */
    private fun readSortOptions(): Pair<String, String>? {
        val sortKey = arguments?.getString("bundle_key_sort_key")
        val sortValue = arguments?.getString("bundle_key_sort_value")
        return if (!sortKey.isNullOrBlank() && !sortValue.isNullOrBlank()) {
            sortKey to sortValue
        } else {
            null
        }

    }

    /**
     * Applies each requested reset in order, hides the empty placeholder until data arrives, and
     * always calls reloadAll. NO_RESET matches none of the branches and only triggers the reload.
     * A null postDate after PAGE_RESET makes the observers replace the list instead of appending
     * to it.
     */
    fun resetFeedState(vararg resetType: ResetType) {
        resetType.forEach {
            when (it) {
                ResetType.PAGE_RESET -> {
                    viewModel.postDate = null
                    viewModel.isLastPage = false
                }

                ResetType.REQUEST_ID_RESET -> {
                    viewModel.requestId = ""
                }

                ResetType.SERVICE_ID_RESET -> {
                    viewModel.selectedService = viewModel.createAllService()
                }

                ResetType.CALL_FROM_RESET -> {
                    viewModel.callFrom = null
                }

                else -> {
                }
            }
        }

        adapter?.showEmptyPlaceholder = false

        viewModel.reloadAll()
    }

    private fun observeFeedItems() {
        // Every delivery, whether empty, null or full, clears both the loading guard and the
        // requested flag.
        viewModel.feedItemsLive?.observe(this, Observer<ArrayList<JFeedItem>> { posts ->
            setLoading(false)
            viewModel.requested = false
            if (posts != null && posts.size > 0) {
                val items = viewModel.feedItems
                // Same last post means the current page was delivered again
                val shouldReplaceItems = items.size > 0 && items[items.size - 1].post?.id == posts[posts.size - 1].post?.id
                // On the first page a repeated delivery replaces the list. On later pages it is
                // dropped, so nothing is appended twice. Example: the list ends with post 42, the
                // delivery ends with 42, and postDate is set, so no rows are added.
                if (shouldReplaceItems) {


                    if (viewModel.postDate == null) {
                        items.clear()
                        items.addAll(posts)
                        viewModel.seenFeedTracker.updateFeedItems(items)

                    }
                } else {

                    if (viewModel.postDate == null) {
                        items.clear()
                    }
                    items.addAll(posts)
                    viewModel.seenFeedTracker.updateFeedItems(items)

                    if (viewModel.postDate == null) {
                        // Posted so the jump to the top runs after the adapter sees the new first
                        // page; any failure is only printed.
                        recyclerView.post {
                            try {
                                (recyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }
                }
                // The preparation runs off the main thread and is suspended while the fragment is
                // stopped. Its completion switches back to Main before touching the adapter.
                lifecycleScope.launchWhenStarted {
                    withContext(Dispatchers.Default) {
                        eventHandler?.prepareFeedItems(posts) {
                            launch(Dispatchers.Main) {
                                setupRecyclerView()
                            }
                        }
                    }
                }

                // From here on, every resume restarts the feed from page one.
                viewModel.refreshed = true
                showProfileShowcase()
                adapter?.showEmptyPlaceholder = true
                swipe_refresh.isRefreshing = false
                linear_progress_bar?.gone()
                linear_progress_bar?.progressiveStop()
            } else {
                // An empty first page clears the list and shows the placeholder. An empty later
                // page marks the end, which stops the scroll listener from asking for more.
                if (posts != null && posts.size == 0) {
                    if (viewModel.postDate == null) {
                        viewModel.feedItems.clear()
                        adapter?.showEmptyPlaceholder = true
                        setupRecyclerView()
                    } else {
                        viewModel.isLastPage = true
                    }
                }
                // A null delivery skips the branch above and only stops the refresh indicators.
                if (swipe_refresh.isRefreshing) {
                    swipe_refresh.isRefreshing = false
                }
                if (!viewModel.feedItems.isNullOrEmpty()) {
                    adapter?.notifyDataSetChanged()
                }
                linear_progress_bar?.gone()
                linear_progress_bar?.progressiveStop()
            }
        })
    }

    private fun setupScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (dy > 0) {
                    val visibleItemCount = layoutManager!!.childCount
                    val totalItemCount = layoutManager.itemCount
                    // Example: with 20 items, 5 on screen and the first visible at position 10, 5
                    // + 10 + 6 = 21 ≥ 20 triggers a load. The requested and isLastPage flags block
                    // repeats.
                    val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                    // Load the next page when the list is scrolled close to its end
                    if (!viewModel.requested && visibleItemCount + pastVisibleItems
                        + 6 >= totalItemCount && !viewModel.isLastPage
                    ) {
                        linear_progress_bar.makeVisible()
                        linear_progress_bar.progressiveStart()

                        // The post date is advanced before loading, so the request is for the next
                        // page and the observers append instead of replacing.
                        viewModel.updatePostDate()
                        viewModel.loadFeed()

                        resetFeedState(ResetType.NO_RESET)
                    }
                }
            }
        })
        // Added as a second listener, so seen-post tracking runs on every scroll independently of
        // paging.
        recyclerView.addOnScrollListener(viewModel.seenFeedTracker.scrollListener)
    }

    /**
     * True shows the main nav bar and tags. False shows the simple bar titled from the
     * "bundle_key_string" argument, or empty text when that argument is absent.
     */
    private fun setSimpleNavBarMode(showMainNavBar: Boolean) {
        if (showMainNavBar) {
            simple_nav_bar_layout_container.gone()
            navBar.makeVisible()
            tagViewContainer.makeVisible()
        } else {
            simple_nav_bar_layout_container.makeVisible()
            navBar.gone()
            tagViewContainer.gone()
            simple_nav_bar_title_text?.text = arguments?.getString("bundle_key_string", "").orEmpty()
        }
    }

    private fun setClearFilterHidden(hide: Boolean) {
        // Does nothing when the icon view is not available.
        tv_clear_filter_icon?.let {
            if (hide) {

                it.gone()
            } else {

                it.makeVisible()
            }
        }
    }

    private fun scheduleHomeShowcase() {
        // Stored in pendingAction and posted 1000 ms later. The first tag view is captured as the
        // showcase anchor, and the step is skipped when the context is gone by then.
        pendingAction = Runnable {
            val firstChild = tagView?.layoutManager?.findViewByPosition(0)
            setFirstTagChild(firstChild)
            if (fragmentContext != null) {
                // The lambda passed as the second argument sets locationChanged; the trailing one
                // sets the filter flag and starts the location permission check.
                displayShowcase(
                    ShowcaseProvider.ShowcaseScenario.HOME_FRAGMENT, {
                        viewModel.locationChanged = true
                    }) {

                    viewModel.setFilterFlag(true)
                    checkLocationPermission()
                }
            }
        }
        mainHandler.postDelayed(pendingAction ?: throw NullPointerException(), 1000)
    }

    private fun showShowcase() {
        // The keyboard is hidden first so it does not cover the showcase.
        view?.hideSoftInput()
        scheduleHomeShowcase()
    }

    /**
     * Rebuilds the tags as the deepest stacked service, marked selected, at position 0, followed
     * by the displayed sub-services. A null or empty list leaves the tags empty.
     */
    private fun updateTagsFromServices(displayedServices: ArrayList<JService>?) {
        with(tagView.adapter as MyTagViewAdapter) {
            items.clear()

            displayedServices?.takeIf { it.isNotEmpty() }?.let { displayedServices ->
                val selectedTags = viewModel.serviceRepository.buildTags(arrayListOf(viewModel.selectedServices.last()).toTypedArray())

                selectedTags[0].selected = true
                val allTags = viewModel.serviceRepository.buildTags(displayedServices.toTypedArray())
                allTags.add(0, selectedTags[0])
                items.addAll(allTags)

            }
            notifyDataSetChanged()
        }



        tagView.smoothScrollToPosition(0)
        setClearFilterHidden(false)

        // With loaded true, a tap on position 0 filters by that service instead of opening the
        // location picker.
        viewModel.loaded = true
    }

    private fun observeServices() {
        viewModel.feedRepository.subServicesLiveData.observe(this, Observer<ArrayList<JService>> { displayedServices ->
            if (viewModel.postDate == null) {
                if (!displayedServices.isNullOrEmpty()) {
                    // Display mode "0" shows the services as plain tags without a location tag at
                    // position 0.
                    if (viewModel.displayMode == "0") {
                        val allTags = viewModel.serviceRepository.buildTags(displayedServices.toTypedArray())
                        showTagList(allTags, false)
                        tagViewContainer.makeVisible()
                    } else {
                        viewModel.allServices.clear()
                        viewModel.allServices.addAll(displayedServices)

                        // With "all" selected, the stack is reset and the tag list is rebuilt with
                        // the location tag first.
                        if (viewModel.selectedService.id == viewModel.allTag.id) {
                            viewModel.resetSelectedServices()
                            viewModel.services.clear()
                            viewModel.services.addAll(displayedServices)
                            showTagList(viewModel.buildTagList(), true)

                        }
                        val adapter = tagView.adapter as MyTagViewAdapter
                        if (!adapter.items.isNullOrEmpty()) {
                            updateTagSelection()


                            // "all" shows the tags, hides the clear icon and sets loaded to false,
                            // so position 0 acts as the location tag again. Any other service
                            // switches to the sub-service tags.
                            if (viewModel.selectedService.id == "all") {
                                tagViewContainer.makeVisible()
                                setClearFilterHidden(true)
                                viewModel.loaded = false
                            } else if (viewModel.selectedService.id != "all") {
                                updateTagsFromServices(displayedServices)
                            }
                        }
                    }
                    // Setting this lets the profile showcase check pass once sort options have
                    // also changed.
                    viewModel.tagsChanged = true
                    showProfileShowcase()
                } else {
                    // An empty or null delivery keeps the existing tags and only refreshes which
                    // one is selected.
                    updateTagSelection()
                    tagView.adapter?.notifyDataSetChanged()
                }
            }
        })
    }

    private fun observeTagVisibility() {
        viewModel.feedRepository.serviceTagLiveData.observe(this, Observer<Boolean> { visible ->
            if (viewModel.postDate == null) {
                // A null value counts as visible.
                if (visible == null || visible == true) {
                    tagViewContainer.makeVisible()
                } else {
                    tagViewContainer.gone()
                }
                // Display mode "0" forces filtered mode, so the clear-filter icon closes the
                // screen instead of stepping back.
                if (viewModel.displayMode == "0") {
                    viewModel.filtered = true
                    setClearFilterHidden(false)
                }
            }
        })
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // The presenter must exist before its observe calls below and before the feed observer
        // uses eventHandler.
        eventHandler = FeedPostPresenter(this, viewModel, false)

        observeFeedItems()
        observeServices()
        observeTagVisibility()

        eventHandler?.observeBookmarkState()
        eventHandler?.observeLikeState()
        eventHandler?.observeDialogEvents()
        eventHandler?.observeSeenFeeds()

        // Arguments are read after the observers are registered and before the showcase check,
        // which relies on the locationChanged flag they may set.
        restoreArguments()
        viewModel.seenFeedTracker.sourceType = SeenFeedTracker.SourceType.SOURCE_TYPE_HOME




        // When the home showcase will not be displayed, the flags are set and the location check
        // runs here. Otherwise the showcase's completion callback in scheduleHomeShowcase does the
        // same.
        if (!ShowcaseController.shouldDisplay(
                fragmentContext ?: throw NullPointerException(), ShowcaseProvider.ShowcaseScenario.HOME_FRAGMENT
            )
        ) {
            viewModel.locationChanged = true
            viewModel.setFilterFlag(true)

            checkLocationPermission()
        }
        setupScrollListener()
        swipe_refresh.setOnRefreshListener(this)

        // The scroll button is tied to this list's scroll position.
        recyclerView.addScrollToTopButton(scroll_button)


        if (arguments?.getBoolean("bundle_key_disable_showcase") == true) {
            viewModel.locationChanged = true
        }

        // Display mode "1" also opens the screen as a filtered list.
        if (viewModel.displayMode == "1") {
            viewModel.filtered = true
        }

    }


    companion object Factory {
        /**
         * Writes the bundle keys that restoreArguments and readSortOptions read back. A null sort
         * pair is stored as two empty strings, and null ids or services are stored as null values.
         */
        fun newInstance(
            requestId: String? = null,
            service: JService? = null,
            callFrom: String? = null,
            sortOptions: Pair<String, String>? = null,
            disableShowcase: Boolean = false
        ): HomeFragment {

            val fragment = HomeFragment()
            val bundle = Bundle().apply {
                putString("bundle_key_request_id", requestId)
                putParcelable("bundle_key_service", service)
                putString("bundle_key_call_from", callFrom)
                putString("bundle_key_sort_key", sortOptions?.first.orEmpty())
                putString("bundle_key_sort_value", sortOptions?.second.orEmpty())
                putBoolean("bundle_key_disable_showcase", disableShowcase)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
