/*
 * Lets the user choose a place by panning a map beneath a fixed centre marker. When the camera
 * comes to rest somewhere new, the target is sent to an activity-scoped LocationViewModel. Its
 * locationData result then fills in city, neighbourhood and coordinates, updates the label and
 * turns the confirm button on or off. The view model is obtained in onCreate, so it exists before
 * onStyleLoaded or any listener reads it. Zooming in hard or tapping my-location hides the label
 * and clears latLng until a new result arrives, and confirm passes the selection to the host
 * through LocationPickerListener.
 */
package ir.welveto.app.app.scenarios.location

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.android.gestures.StandardScaleGestureDetector
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import ir.welveto.app.R
import ir.welveto.app.app.base.MapBaseFragment
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyProgressBar
import ir.welveto.app.helpers.MarkerIconFactory
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.LocationData
import ir.welveto.app.util.enableMyLocation
import ir.welveto.app.util.hideSoftInputInActivity
import ir.welveto.app.util.moveCameraTo
import ir.welveto.app.util.toPersianNum

class LocationPickerFragment : MapBaseFragment() {


    private lateinit var viewModel: LocationViewModel
    /**
     * Camera target recorded at the previous idle. While it is null the distance counts as 0.0, so
     * the first idle only records the target and sends no request.
     */
    private var lastTarget: LatLng? = null
    /**
     * Set only when the host context implements LocationPickerListener. Otherwise the listener?.
     * calls in confirmSelection do nothing.
     */
    private var listener: LocationPickerListener? = null

    override fun getTitleRes(): Int = R.string.title_location_map_tab

    override fun getLayoutId(): Int = R.layout.fragment_location_map_tab

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Clears the label, so no old name shows before a result arrives.
        view.findViewById<MyLightTextView>(R.id.tv_location)?.text = null
        // set marker icon
        view.findViewById<ImageView>(R.id.marker_img)?.setImageBitmap(
            MarkerIconFactory.createMarkerBitmap(
                activity!!,
                getLocalizedString(R.string.icon_profile),
                FontCache.loadIcon(context!!.applicationContext),
                20
            )
        )

        view.findViewById<MyMaterialButton>(R.id.btn_confirm).setOnClickListener {
            confirmSelection(it)
        }

    }

    override fun onStart() {
        super.onStart()
        activity?.let { hideSoftInputInActivity(it) }
    }

    override fun getMapView(): MapView? {
        return view?.findViewById(R.id.mapView)
    }

    /**
     * Restores any selection already in the shared view model: the name label and a camera
     * position at zoom 14.
     */
    override fun onStyleLoaded(map: MapboxMap, style: Style) {
        val neighbourhood = viewModel.neighbourhood
        val city = viewModel.city
        if (city != null && neighbourhood != null) {
            showLocationName(city, neighbourhood)
        }
        val latLon = viewModel.latLng
        if (latLon != null) {
            map.moveCameraTo(latLon, 14.0)
        }
        map.addOnScaleListener(object : MapboxMap.OnScaleListener {
            override fun onScaleBegin(standardScaleGestureDetector: StandardScaleGestureDetector) {
                // Only a strong pinch, with a scale factor above 2, counts as leaving the current
                // place.
                if (standardScaleGestureDetector.scaleFactor > 2) {
                    hideLocationLabel()
                }
            }

            override fun onScale(standardScaleGestureDetector: StandardScaleGestureDetector) {
            }

            override fun onScaleEnd(standardScaleGestureDetector: StandardScaleGestureDetector) {
            }

        })

        map.addOnCameraIdleListener(object : MapboxMap.OnCameraIdleListener {

            override fun onCameraIdle() {
                view?.findViewById<ImageView>(R.id.marker_img)?.apply {
                    animate().alpha(1f).translationY(0f).setDuration(100).start()
                    // For example, with lastTarget unset the distance is 0.0 and nothing is
                    // requested. A later pan of 150 m gives 150 > 0 and triggers requestLocation.
                    // An idle with no movement gives 0 and sends no repeat request.
                    val distance = lastTarget?.let {
                        map.cameraPosition.target.distanceTo(it)
                    } ?: 0.0
                    lastTarget = map.cameraPosition.target
                    if (distance > 0) {
                        requestLocation(map.cameraPosition.target)
                    }
                }
            }
        })

        activity?.let {
            map.enableMyLocation(
                context = it,
                button = requireView().findViewById(R.id.my_location_btn),
                style = style,
                onClick = {
                    hideLocationLabel()
                }
            )
        }

        if (viewModel.isLocationRequested) {
            // The click is posted so it runs after the button has been wired up by
            // enableMyLocation. The flag is then reset so the click fires only once.
            requireView().findViewById<FloatingActionButton>(R.id.my_location_btn).post {
                requireView().findViewById<FloatingActionButton>(R.id.my_location_btn).performClick()
            }
            viewModel.isLocationRequested = false
        }
    }

    private fun requestLocation(latLng: LatLng) {
        viewModel.requestLocation(latLng)
        // The progress bar stays visible until showLocationName hides it when the result arrives.
        requireView().findViewById<MyProgressBar>(R.id.map_progress).visibility = View.VISIBLE
    }

    private fun observeViewModel() {
        // Scoped to the activity, so the data is shared with whatever else in that activity uses
        // the same view model.
        viewModel = ViewModelProviders.of(activity!!).get(LocationViewModel::class.java)
        viewModel.locationData.observe(this, Observer { it ->
            it?.let {
                // setCity and setNeighbourhood are called only when the value actually changes.
                if (it.region?.parent != viewModel.city && viewModel.city != it.region?.parent) {
                    viewModel.setCity(it.region?.parent)
                }
                if (viewModel.neighbourhood != it.region) {
                    viewModel.setNeighbourhood(it.region)
                }
                viewModel.latLng = it.latLng
                val latLon = viewModel.latLng
                // The camera moves only if the returned coordinates differ from the current
                // target, and it keeps the current zoom.
                if (latLon != map?.cameraPosition?.target) {
                    map?.let { mapboxMap -> mapboxMap.moveCameraTo(latLon!!, map?.cameraPosition?.zoom) }
                }
                showLocationName(it.region?.parent, it.region)
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LocationPickerListener) {
            listener = context
        }
    }


    /**
     * latLng is cleared before updateConfirmButton, so the completeness check sees that no
     * coordinates are selected. d is the upward shift in pixels applied to both label and marker.
     */
    private fun hideLocationLabel() {
        viewModel.latLng = null
        updateConfirmButton()
        val d = 8f
        // Skips the fade when the label is already hidden.
        if (requireView().findViewById<MyLightTextView>(R.id.tv_location).alpha != 0f)
            requireView().findViewById<MyLightTextView>(R.id.tv_location)?.animate()?.alpha(0f)
                ?.translationY(-d)?.setDuration(100)?.start()

        requireView().findViewById<ImageView>(R.id.marker_img)?.animate()?.alpha(0.6f)
            ?.translationY(-d)?.setDuration(100)?.start()
    }

    private fun confirmSelection(view: View) {
        // When the location is ready but no city is set, an empty JRegion stands in, so the city!!
        // below has a value.
        if (viewModel.isLocationReady) {
            if (viewModel.city == null) {
                viewModel.setCity(JRegion())
            }
        }

        val neighbourhood: JRegion? = viewModel.neighbourhood?.copy()
        // parent is set on the result of copy() rather than directly on the view model's
        // neighbourhood.
        neighbourhood?.parent = viewModel.city

        // The listener receives the data before onSubmit is called.
        listener?.onLocationPicked(LocationData(viewModel.city!!, neighbourhood, viewModel.latLng!!))
        listener?.onSubmit()
    }

    private fun showLocationName(city: JRegion?, neighbourhood: JRegion?) {
        requireView().findViewById<MyProgressBar>(R.id.map_progress).visibility = View.GONE
        // The neighbourhood name is preferred and the city name is the fallback. For example, if
        // the neighbourhood name is null, the city's name is shown. If either region is missing,
        // the city is cleared and a hint is shown instead.
        val text: String? = if (neighbourhood != null && city != null) {
            neighbourhood.name?.toPersianNum() ?: city.name?.toPersianNum()
        } else {
            clearRegion()
            getLocalizedString(R.string.hint_invalid_location)
        }

        // Empty text leaves the label as it was, but the progress bar is still hidden and the
        // button is still updated.
        if (!text.isNullOrEmpty()) {
            requireView().findViewById<MyLightTextView>(R.id.tv_location)?.text = text

            requireView().findViewById<MyLightTextView>(R.id.tv_location)?.animate()?.alpha(0.85f)
                ?.translationY(0f)?.setDuration(100)?.start()
        }

        updateConfirmButton()
    }

    private fun clearRegion() {
        viewModel.setCity(null)
    }

    private fun updateConfirmButton() {
        val ready = viewModel.isSelectionComplete()
        // An incomplete selection shows the button at half opacity and disables it.
        val alpha = if (ready) 1f else 0.5f
        requireView().findViewById<MyMaterialButton>(R.id.btn_confirm).alpha = alpha
        requireView().findViewById<MyMaterialButton>(R.id.btn_confirm).isEnabled = ready
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer is tied to the fragment's lifecycle and registered before the map is ready.
        observeViewModel()
    }

    /**
     * Implemented by the host context, which is picked up in onAttach.
     */
    interface LocationPickerListener {
        fun onLocationPicked(locationData: LocationData)
        fun onSubmit()
    }
}
