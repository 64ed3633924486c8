/*
 * Hosts location selection in a FragNavController with a single root fragment. The root is a
 * LocationFragment in two-step mode and a LocationSelectFragment otherwise. Launcher.start packs
 * the options and a callback-wrapping LocationResultReceiver into the Intent, and onCreate uses
 * those extras to seed the shared LocationViewModel. Fragments report back through the listener
 * methods: onLocationPicked stores the pick and refreshes the root LocationFragment, while
 * onSubmit either pops a pushed fragment or finishes and sends the view model's result through the
 * receiver.
 */
package ir.welveto.app.app.scenarios.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import androidx.fragment.app.Fragment
import com.ncapdevi.fragnav.FragNavController
import androidx.lifecycle.ViewModelProviders
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.helpers.LocationResultReceiver
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.LocationData

class LocationSelectActivity : BaseActivity(),
        FragNavController.RootFragmentListener,
        LocationFragment.LocationSelectListener,
        LocationPickerFragment.LocationPickerListener {

    private lateinit var navController: FragNavController
    private lateinit var viewModel: LocationViewModel
    private var locationFragment: LocationFragment? = null

    /**
     * These getters read the launch Intent again on every access, so missing booleans come back
     * false and missing parcelables come back null.
     */
    private val noServiceSelectionExtra: Boolean
        get() = intent.getBooleanExtra(NO_SERVICE_SELECTION_EXTRA, false)

    private val displayUserLocationExtra: Boolean
        get() = intent.getBooleanExtra(DISPLAY_USER_LOCATION_EXTRA, false)

    private val cityExtra: JRegion?
        get() = intent.getParcelableExtra(CITY_EXTRA)

    private val latLngExtra: LatLng?
        get() = intent.getParcelableExtra(LATLNG_EXTRA)

    private val regionExtra: JRegion?
        get() = intent.getParcelableExtra(REGION_EXTRA)

    private val locationReceiverExtra: ResultReceiver?
        get() = intent.getParcelableExtra(LOCATION_RESULT_RECEIVER_EXTRA)

    private val isFromSplashExtra: Boolean
        get() = intent.getBooleanExtra(IS_FROM_SPLASH_EXTRA, false)

    private val isTwoStepSelectionExtra: Boolean
        get() = intent.getBooleanExtra(TWO_STEP_SELECTION_EXTRA, false)

    /**
     * Holds the last value passed to onLocationPicked and stays null until the first pick;
     * getSelectedLocation hands it to fragments.
     */
    private var locationData: LocationData? = null


    /**
     * Ensures FIRST_LOCATION_MANUAL_FIND is tracked at most once per activity instance; the flag
     * is not written to saved state.
     */
    private var manualFindStarted = false

    companion object Launcher {

        private const val CITY_EXTRA = "extra_city"
        private const val REGION_EXTRA = "extra_region"
        private const val LATLNG_EXTRA = "extra_latlng"
        private const val LOCATION_RESULT_RECEIVER_EXTRA = "extra_location_receiver"
        private const val DISPLAY_USER_LOCATION_EXTRA = "extra_display_user_location"
        private const val NO_SERVICE_SELECTION_EXTRA = "extra_select_no_service_selection"
        private const val IS_FROM_SPLASH_EXTRA = "extra_is_from_splash"
        private const val TWO_STEP_SELECTION_EXTRA = "extra_two_step_selection"

        fun start(
            context: Context,
            twoStepSelection: Boolean = false,
            city: JRegion? = null,
            region: JRegion? = null,
            latLng: LatLng? = null,
            displayUserLocation: Boolean = false,
            isFromSplash: Boolean = false,
            noServiceSelection: Boolean = false,
            callback: (LocationData) -> Unit
        ) {
            val intent = Intent(context, LocationSelectActivity::class.java)
            intent.putExtra(TWO_STEP_SELECTION_EXTRA, twoStepSelection)
            // The wrapped callback runs only when the receiver delivers non-null data.
            intent.putExtra(LOCATION_RESULT_RECEIVER_EXTRA, LocationResultReceiver { data -> if (data != null) callback(data) })
            intent.putExtra(DISPLAY_USER_LOCATION_EXTRA, displayUserLocation)
            intent.putExtra(IS_FROM_SPLASH_EXTRA, isFromSplash)
            intent.putExtra(NO_SERVICE_SELECTION_EXTRA, noServiceSelection)

            // The city, region and coordinates travel together: all three are put only when all
            // are present, and onCreate applies the same all-three check before seeding the view
            // model.
            if (city != null && region != null && latLng != null) {
                intent.putExtra(CITY_EXTRA, city)
                intent.putExtra(REGION_EXTRA, region)
                intent.putExtra(LATLNG_EXTRA, latLng)
            }

            context.startActivity(intent)
        }
    }

    /**
     * Only index 0 exists, and it is the index onCreate initializes the controller with.
     */
    override val numberOfRootFragments: Int = 1

    private fun trackFirstCityEvent() {
        // A missing region or parent yields an empty id, which never matches the fixed id below
        // and so always logs the not-matching event.
        val firstcity = locationData?.region?.parent?.id ?: ""

        if (firstcity == "5afc7cf89cf7594dac023687") {
            EventTracker(applicationContext!!)
                    .trackEvent(EventTracker.EventType.FIRST_CITY_TEHRAN, HashMap())
        } else {
            EventTracker(applicationContext!!)
                    .trackEvent(EventTracker.EventType.FIRST_CITY_NOT_TEHRAN, HashMap())
        }

    }

    override fun onSubmit() {
        // Same navController check as onBackPressed: when isRootFragment is false, popFragment() runs instead of
        // finishing.
        if (!navController.isRootFragment) navController.popFragment()
        else {

            if (isFromSplashExtra) {
                EventTracker(applicationContext!!)
                        .trackEvent(EventTracker.EventType.FIRST_LOCATION_SUBMIT, HashMap())
                trackFirstCityEvent()
            }

            // finish() only schedules closing, so the send below still runs. The returned data is
            // built by the view model, not taken from locationData.
            finish()
            locationReceiverExtra?.send(Activity.RESULT_OK, Bundle().apply {
                putParcelable("bundle_key_location_data", viewModel.buildLocationData())
            })
        }
    }

    override fun getSelectedLocation(): LocationData? {
        return locationData
    }

    override fun onLocationPicked(data: LocationData) {
        val isFromSplash = isFromSplashExtra

        // The event fires only for splash launches and only on the first pick.
        if (isFromSplash && !manualFindStarted) {
            EventTracker(applicationContext!!)
                    .trackEvent(EventTracker.EventType.FIRST_LOCATION_MANUAL_FIND, HashMap())
            manualFindStarted = true
        }


        locationData = data
        // locationFragment is set only by getRootFragment in two-step mode, so in single-step mode
        // this update does nothing.
        locationFragment?.showSelectedLocation(data?.city!!, data?.region, data?.latLng)
    }

    override fun onBackPressed() {
        if (!navController.isRootFragment) navController.popFragment()
        else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_select)

        // The view model is scoped to this activity, so it outlives configuration changes while
        // the extras below are reapplied on each onCreate.
        viewModel = ViewModelProviders.of(this)[LocationViewModel::class.java]

        navController = FragNavController(supportFragmentManager, R.id.contentFragments)
        navController.rootFragmentListener = this
        // Index 0 picks the root from getRootFragment; passing savedInstanceState lets the
        // controller restore its stack instead of starting fresh.
        navController.initialize(0, savedInstanceState)

        // displayUserLocation maps to isLocationRequested and noServiceSelection maps to
        // isLocationReady.
        viewModel.isLocationRequested = displayUserLocationExtra
        viewModel.isLocationReady = noServiceSelectionExtra

        val city = cityExtra
        val neighbourhood = regionExtra
        val latLng = latLngExtra

        // Seeds the view model only when the caller supplied a complete prior selection.
        if (city != null && neighbourhood != null && latLng != null) {
            viewModel.setCity(city)
            viewModel.setNeighbourhood(neighbourhood)
            viewModel.latLng = latLng
            viewModel.latLng = latLng
        }
    }

    /**
     * Two-step mode keeps a reference to the LocationFragment so later picks can be shown on it,
     * and it passes along whether the launch came from the splash screen.
     */
    override fun getRootFragment(position: Int): Fragment {
        return if (isTwoStepSelectionExtra) {
            locationFragment = LocationFragment()
            locationFragment?.firstLocationAutoFind = isFromSplashExtra
            locationFragment!!
        } else {
            LocationSelectFragment()
        }
    }

    /**
     * Pushes the picker above the root, where back or submit pops it again. It also sends result
     * code 1, which differs from Activity.RESULT_OK (-1), with an empty Bundle to the receiver.
     */
    override fun onLocationSelectClick() {
        navController.pushFragment(LocationSelectFragment())
        locationReceiverExtra?.send(1, Bundle())
    }

}
