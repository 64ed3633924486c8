/*
 * Runs a three-step location picker: city, then neighbourhood, then exact location, each tab
 * backed by a child fragment swapped into tab_container. State lives in a LocationViewModel scoped
 * to the host activity. Its city and region streams move the user to the next tab and decide which
 * tabs are enabled. Auto-locate asks for location permission, starts a LocationTracker, and looks
 * up the region for each fix; the result then feeds back into the same view model setters.
 * updateTabStates reads viewModel, so observeViewModel must have run in onCreate before
 * resetShowcase builds the tabs.
 */
package ir.welveto.app.app.scenarios.location

import android.Manifest
import android.location.Location
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.androidisland.ezpermission.EzPermission
import com.google.android.material.tabs.TabLayout

import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.LocationDialogs
import ir.welveto.app.helpers.location.LocationListener
import ir.welveto.app.helpers.location.LocationTracker
import ir.welveto.app.models.JRegion
import ir.welveto.app.util.getColorCompat
import ir.welveto.app.util.toDynamicString
import kotlinx.android.synthetic.main.fragment_location_select.*

class LocationSelectFragment : BaseFragment() {
    // Assigned in observeViewModel during onCreate; reading it earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var viewModel: LocationViewModel

    override fun getScreenNameRes(): Int =
        R.string.screen_location_selection

    override fun getTitleRes(): Int = R.string.title_location_select

    override fun getLayoutId() = R.layout.fragment_location_select

    override fun initViews(view: View, savedInstanceState: Bundle?) {
    }

    // Tabs are added in the order city, neighbourhood, exact location, so their positions 0, 1 and
    // 2 must match the indices used by createTabFragment and getTabFragmentTag.
    override fun resetShowcase() {
        super.resetShowcase()
        location_tab_layout.addTab(createTab(location_tab_layout, getLocalizedString(R.string.location_msg_city)).also {
            it.setContentDescription(getLocalizedString(R.string.location_msg_city))
        })
        location_tab_layout.addTab(createTab(location_tab_layout, getLocalizedString(R.string.location_msg_neighbourhood)).also {
            it.setContentDescription(getLocalizedString(R.string.location_msg_neighbourhood))
        })
        location_tab_layout.addTab(createTab(location_tab_layout, getLocalizedString(R.string.location_msg_exact_location)).also {
            it.setContentDescription(getLocalizedString(R.string.location_msg_exact_location))
        })

        // Only a new selection swaps fragments, so tapping the current tab does not rebuild it.
        location_tab_layout.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    showTab(tab.position)
                }
            }
        })

        auto_locate_text.setOnClickListener {
            requestLocationPermission()
        }

        // TabLayout selects the first added tab before this listener exists, so no callback fires
        // for it and the city fragment is shown here directly.
        showTab(0)
        updateTabStates()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers use the fragment itself as lifecycle owner, not its view, so they stay
        // attached across view recreation.
        observeViewModel()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private fun createTabFragment(index: Int): Fragment {
        return when (index) {
            0 -> LocationCityTabFragment()
            1 -> LocationRegionTabFragment()
            2 -> LocationPickerFragment()
            else -> throw IllegalArgumentException("Can not create fragment for index $index")
        }
    }

    // Labels auto-size uniformly between 5 and 15 dip in 1-dip steps, so long localized text
    // shrinks to fit the tab.
    private fun createTab(tabLayout: TabLayout, text: String) =
            tabLayout.newTab().also { tab ->
                tab.setCustomView(MyTextView(tabLayout.context).also {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(it, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, 5, 15,
                            1, TypedValue.COMPLEX_UNIT_DIP)
                    it.text = text
                    it.gravity = Gravity.CENTER
                    it.setTextColor(tabLayout.context.getColorCompat(R.color.text_white))
                })
            }

    private fun getTabFragmentTag(index: Int) = when (index) {
        0 -> LocationCityTabFragment::class.java.simpleName
        1 -> LocationRegionTabFragment::class.java.simpleName
        2 -> LocationPickerFragment::class.java.simpleName
        else -> throw IllegalArgumentException("Can not create fragment for index $index")
    }

    private fun observeViewModel() {
        // The `!!` throws if the fragment is not attached. Scoping to the activity gives every
        // fragment of that activity the same instance.
        viewModel = ViewModelProviders.of(activity!!).get(LocationViewModel::class.java)
        viewModel.cityLiveData.observe(this, Observer { onCityRegionChanged(it) })
        viewModel.regionLiveData.observe(this, Observer { onNeighbourhoodRegionChanged(it) })
    }

    private var locationTracker: LocationTracker? = null
    private var locationListener: LocationListener? = null

    // Returns quietly when detached. The tracker is only started if at least one of fine or coarse
    // location is granted; denied and permanently denied results are ignored.
    private fun requestLocationPermission() {
        val hostActivity = activity ?: return
        EzPermission
                .with(hostActivity)
                .apply {
                    permissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    request { granted, denied, permanentlyDenied ->
                        if (granted.isNotEmpty()) {
                            // the tracker and its listener are kept here: the fused client reaches them weakly
                            locationListener = object : LocationListener {
                                override fun onLocationDisabled() {
                                    // Location services are off, so the user is shown a dialog to
                                    // enable them.
                                    LocationDialogs.show(activity!!)
                                }

                                override fun onLocationResult(location: Location) {
                                    // Every fix from the tracker starts a fresh region lookup.
                                    fetchLocationAt(location.latitude, location.longitude)
                                }

                                override fun onLocationEnabled() {
                                }

                                override fun onLocationUnavailable() {
                                }

                                override fun onPermissionDenied() {
                                }
                            }
                            // Storing both in fields keeps them referenced; a later grant replaces
                            // the previous tracker and listener.
                            locationTracker = LocationTracker(true, hostActivity, locationListener!!).apply { checkPermissions() }
                        }
                    }
                }
    }

    // A non-null city moves the user on to the neighbourhood tab, unless the newest child fragment
    // is the map picker; this keeps an auto-located result from pulling the user off the map. A
    // null city only refreshes tab states.
    private fun onCityRegionChanged(city: JRegion?) {
        if (city != null) {
            if (childFragmentManager.fragments[childFragmentManager.fragments.size - 1] !is LocationPickerFragment)
                selectTab(1)
        }
        updateTabStates()
    }

    private fun onNeighbourhoodRegionChanged(neighbourhood: JRegion?) {
        if (neighbourhood != null) {
            // Selecting the tab fires onTabSelected, which calls showTab(2) to swap in the picker.
            selectTab(2)
        }
        updateTabStates()
    }

    // The first call adds a fragment; later calls replace it, so only one tab fragment lives in
    // the container. commit() runs asynchronously, so the fragments list read in
    // onCityRegionChanged reflects only transactions already executed.
    private fun showTab(index: Int) {
        val fragment = createTabFragment(index)
        val tag = getTabFragmentTag(index)
        val cs = if (childFragmentManager.fragments.size == 0) {
            childFragmentManager.beginTransaction().apply {
                add(R.id.tab_container, fragment, tag)
            }
        } else {
            childFragmentManager.beginTransaction().apply {
                replace(R.id.tab_container, createTabFragment(index), tag)
            }
        }
        cs.commit()
    }

    // Dims the auto-locate button to half opacity and disables it until an answer arrives.
    // Removing earlier observers stops repeated taps from stacking observers that would each apply
    // the result. If locationData already holds a value, LiveData delivers it at once on observe.
    private fun fetchLocationAt(lat: Double, lng: Double) {
        auto_locate_text.isEnabled = false
        auto_locate_text.alpha = .5f
        viewModel.locationData.removeObservers(this)
        viewModel.locationData.observe(this, Observer {
            auto_locate_text.isEnabled = true
            auto_locate_text.alpha = 1f
            if (it != null) {
                // setCity clears the neighbourhood and latLng, so it runs only when the parent
                // really changes.
                if (viewModel.city != it.region?.parent)
                    viewModel.setCity(it.region?.parent)
                viewModel.setNeighbourhood(it.region)
                // Must come after setNeighbourhood, which overwrites latLng with the region's own
                // point; this keeps the looked-up coordinate instead.
                viewModel.latLng = it.latLng
            }
        })
        viewModel.fetchRegionByLatLng(lat, lng)
    }

    private fun selectTab(index: Int) {
        // Does nothing for a missing index. Selecting an already selected tab only reaches
        // onTabReselected, so no fragment swap happens.
        location_tab_layout.getTabAt(index)?.select()
    }

    // Enables positions 0 through index and disables the rest; for example, index 1 with three
    // tabs enables 0 and 1 and disables 2. An index of -1, or one not below the tab count,
    // disables every tab.
    private fun updateTabsEnabled(index: Int) {
        // tab views are the children of the TabLayout's inner strip
        for (position in location_tab_layout.getTabCount() - 1 downTo 0) {
            (location_tab_layout.getChildAt(0) as ViewGroup)
                    .getChildAt(position).isEnabled = (position <= index && location_tab_layout.getTabCount() > index)
        }
    }

    // No city disables all three tabs, a city alone enables city and neighbourhood, and a
    // neighbourhood as well enables all three.
    private fun updateTabStates() {
        if (viewModel.city == null) {
            updateTabsEnabled(-1)
        } else {
            if (viewModel.neighbourhood == null) {
                updateTabsEnabled(1)
            } else {
                updateTabsEnabled(2)
            }
        }
    }
}
