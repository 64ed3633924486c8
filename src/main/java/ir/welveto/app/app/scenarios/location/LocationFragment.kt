/*
 * Shows the user's chosen city and neighbourhood and lets it be filled in by device location, by
 * the host's picker, or from saved preferences. The choice is stored in the activity-scoped
 * LocationViewModel. The auto-locate button requests location permission, takes one location fix
 * and asks the view model to resolve it to a region. The result comes back through a locationData
 * observer and is shown by showSelectedLocation. Manual picking and submitting are passed to the
 * host through LocationSelectListener, and the submit button is visible only while the view model
 * reports a complete selection.
 */
package ir.welveto.app.app.scenarios.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.androidisland.ezpermission.EzPermission
import io.github.florent37.shapeofview.shapes.RoundRectView
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyProgressButton
import ir.welveto.app.helpers.LocationDialogs
import ir.welveto.app.helpers.location.LocationListener
import ir.welveto.app.helpers.location.LocationTracker
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.local.MySharedPref

class LocationFragment : BaseFragment() {
    
    private lateinit var viewModel: LocationViewModel
    /**
     * Set in onAttach only when the host implements LocationSelectListener; while it is null, the
     * select and submit clicks do nothing.
     */
    private var listener: LocationSelectListener? = null
    /**
     * Makes the first-auto-find analytics event fire at most once per fragment instance, and only
     * when firstLocationAutoFind is set.
     */
    private var autoLocateDone = false
    var firstLocationAutoFind = false
    
    interface LocationSelectListener {
        fun getSelectedLocation(): LocationData?
        fun onLocationSelectClick()
        fun onSubmit()
    }
    
    private fun setupViewModel() {
        viewModel = ViewModelProviders.of(activity!!).get(LocationViewModel::class.java)
    }
    
    /**
     * Continues when at least one of the fine and coarse permissions is granted, so coarse alone
     * is enough. The tracker is built for a single update: its fix goes to requestLocationUpdate,
     * and a disabled location setting opens LocationDialogs. The other callbacks ignore their
     * events.
     */
    private fun requestLocationPermission() {
        activity?.apply {
            EzPermission.with(this)
                .permissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .request { permissionsGranted, _, _ ->
                    if (permissionsGranted.isNotEmpty()) {
                        val listener = object : LocationListener {
                            override fun onLocationUnavailable() {
                            }
                            
                            override fun onLocationResult(location: Location) {
                                requestLocationUpdate(location.latitude, location.longitude)
                            }
                            
                            override fun onLocationDisabled() {
                                LocationDialogs.show(this@LocationFragment.activity!!)
                            }
                            
                            override fun onPermissionDenied() {
                            }

                            override fun onLocationEnabled() {
                            }
                        }
                        val tracker = LocationTracker(
                            singleUpdate = true,
                            context = this,
                            callback = listener
                        )
                        tracker.checkPermissions()
                    }
                }
        }
    }
    
    private fun loadSavedLocation() {
        val pref = MySharedPref(context!!)
        val pair = pref.userLocationData
        if (pair != null) {
            showSelectedLocation(pair.city, pair.region, pair.latLng)
        }
    }
    
    /**
     * Shows loading, then has the view model resolve the coordinates. Observers of locationData
     * owned by this fragment are removed first, so repeated taps don't stack handlers. The current
     * value is captured because LiveData hands its existing value to a new observer at once, and
     * the identity check skips that replay. For example, if previous is object A, A is delivered
     * on observe and ignored; the fetch then posts B, which stops loading and is shown.
     */
    private fun requestLocationUpdate(lat: Double, lng: Double) {
        requireView().findViewById<MyProgressButton>(R.id.autoLocateGroup)
            .setLoading(true)
        viewModel.locationData.removeObservers(this)
        val previous = viewModel.locationData.value
        viewModel.locationData.observe(this, Observer { data ->
            if (data != null && data !== previous) {
                requireView().findViewById<MyProgressButton>(R.id.autoLocateGroup)
                    .setLoading(false)
                showSelectedLocation(data.city, data.region, data.latLng)
            }
        })
        viewModel.fetchRegionByLatLng(lat, lng)
    }
    
    override fun onResume() {
        // Recomputed on every resume, so changes made to the shared view model while this screen
        // was in the background are reflected.
        super.onResume()
        requireView().findViewById<MyMaterialButton>(R.id.submit_button).visibility =
            if (viewModel.isSelectionComplete()) View.VISIBLE else View.INVISIBLE
    }
    
    /**
     * Stores the city, neighbourhood and coordinates in the view model before rendering. Before
     * the view exists, only the view model is updated. The separator is inserted only when both
     * names are non-blank. With two names the text is city, separator, region; with a null region
     * it is just the city name.
     */
    @SuppressLint("SetTextI18n")
    fun showSelectedLocation(city: JRegion, region: JRegion?, latLng: LatLng?) {
        viewModel.apply {
            setCity(city)
            setNeighbourhood(region)
            this.latLng = latLng
        }
        val cityName = city.name
        val separator = if (
            (cityName.isNullOrBlank() || region?.name.isNullOrBlank()).not()
        ) "\u060c " else ""
        val text = "${cityName ?: ""}${separator}${region?.name ?: ""}"
        view?.findViewById<MyLightTextView>(R.id.tv_location)?.text = text
        
        view?.findViewById<MyMaterialButton>(R.id.submit_button)?.visibility =
            if (viewModel.isSelectionComplete()) View.VISIBLE else View.INVISIBLE
    }
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LocationSelectListener) {
            listener = context
        }
    }
    
    /**
     * Refills the display from the location saved in MySharedPref, when one is stored.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        loadSavedLocation()
    }
    
    
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<MyProgressButton>(R.id.autoLocateGroup)
            .setOnClickListener {
                // The analytics event is sent before the permission request, whether or not
                // permission is later granted.
                if (firstLocationAutoFind && !autoLocateDone) {
                    val analyticsTracker = EventTracker(context!!)
                        analyticsTracker.trackEvent(
                            EventTracker.EventType.FIRST_LOCATION_AUTO_FIND,
                            hashMapOf()
                        )
                    autoLocateDone = true
                }
                requestLocationPermission()
            }
        
        requireView().findViewById<RoundRectView>(R.id.locationSelectGroup).setOnClickListener {
            listener?.onLocationSelectClick()
        }
        
        requireView().findViewById<MyMaterialButton>(R.id.submit_button).setOnClickListener {
            listener?.onSubmit()
        }
        
        // Shows the location the host already holds, if any, when the view is built.
        listener?.getSelectedLocation()?.apply {
            showSelectedLocation(city, region, latLng)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViewModel()
        
        val activity = this.activity!!
        val pref = MySharedPref(activity)
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    override fun getScreenNameRes(): Int {
        return R.string.screen_location
    }
    
    override fun getLayoutId(): Int {
        return R.layout.fragment_location
    }
    
}
