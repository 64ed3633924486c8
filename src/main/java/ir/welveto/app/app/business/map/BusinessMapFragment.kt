/*
 * Shows one business on a map screen, with its address, its distance from the user and a button
 * that opens an external map app. newInstance packs address, coordinates, icon, color and title
 * into the arguments. initViews reads them into location and icon, which onStyleLoaded and
 * loadMarkerBitmap later use to center the camera and draw a single marker. The SymbolManager is
 * shared between onStyleLoaded, which replaces it on each style load, and onDestroyView, which
 * releases it.
 */
package ir.welveto.app.app.business.map

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import io.github.florent37.shapeofview.shapes.RoundRectView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import ir.welveto.app.R
import ir.welveto.app.app.base.MapBaseFragment
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.helpers.MarkerIconFactory
import ir.welveto.app.util.distanceToUser
import ir.welveto.app.util.enableMyLocation
import ir.welveto.app.util.formatDistanceLabel
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.moveCameraTo
import ir.welveto.app.util.toPersianNum

class BusinessMapFragment : MapBaseFragment() {

    /**
     * Starts at a fixed default point and is replaced from the arguments in initViews. The camera,
     * the marker and the navigation link all read it, so it must be set before the style loads.
     */
    var location = LatLng(35.718946, 51.384245)
        private set
    /**
     * Set in initViews to the icon argument, or to an empty string when there is none.
     * loadMarkerBitmap reads it, so the bitmap must not be requested before initViews has run.
     */
    lateinit var icon: String
    /**
     * Kept so that a later style load or a destroyed view can release the manager that was created
     * earlier.
     */
    private var markerManager: SymbolManager? = null

    override fun getMapView() = view?.findViewById<MapView>(R.id.mapView)

    override fun loadMarkerBitmap(): Bitmap = MarkerIconFactory.createMarkerBitmap(context!!, icon)

    override fun onStyleLoaded(map: MapboxMap, style: Style) {
        map.moveCameraTo(location, 15.0)

        activity?.let {
            map.enableMyLocation(it, 8, view?.findViewById<FloatingActionButton>(R.id.my_location_btn), style)
        }

        // single marker at the business location
        this.markerManager?.onDestroy()
        // The manager destroyed just above is replaced by one bound to the new map and style, so a
        // second style load never leaves two managers drawing the marker.
        val markerManager = SymbolManager(getMapView(), map, style)
        this.markerManager = markerManager
        // Both flags keep the marker drawn even when it collides with map labels or other symbols.
        markerManager.setIconAllowOverlap(true)
        markerManager.setIconIgnorePlacement(true)
        val markerOptions = SymbolOptions()
        markerOptions.withLatLng(location)
        markerOptions.withIconImage("ICON_ID")
        markerOptions.withIconSize(1.0f)
        markerManager.create(markerOptions)
    }

    @SuppressLint("MissingPermission")
    override fun initViews(view: View, savedInstanceState: Bundle?) {

        setTitles(getString(this.arguments?.getInt("bundle_fragment_title") ?: R.string.empty_string))

        val address: String? = arguments?.getString("bundle_key_address")
        // Bundle.getDouble returns 0.0 for a missing key, so these fallbacks apply only when there
        // are no arguments at all. newInstance always writes both keys.
        location = LatLng(arguments?.getDouble("bundle_key_lat") ?: 35.718946, arguments?.getDouble("bundle_key_lon") ?: 51.384245)
        icon = arguments?.getString("bundle_key_icon") ?: ""
        val color = arguments?.getString("bundle_key_color")


        //region Set Address
        if (!address.isNullOrBlank()) {
            requireView().findViewById<MyLightTextView>(R.id.tv_address)
                .text = address.toPersianNum()
            requireView().findViewById<MyLightTextView>(R.id.tv_address).makeVisible()
            requireView().findViewById<MyIconTextView>(R.id.tv_ic_address).makeVisible()
        }
        //endregion

        //region Set Navigation And Distance
        requireView().findViewById<RoundRectView>(R.id.navigate_viewgroup).setOnClickListener {
            // The q parameter repeats the coordinates so the map app drops a pin at the point
            // rather than only centering on it.
            val intentUri: Uri = Uri.parse("geo:${location.latitude},${location.longitude}?q=${location.latitude},${location.longitude}")
            val mapIntent = Intent(Intent.ACTION_VIEW, intentUri)
            startActivity(mapIntent)
        }
        // distanceToUser may yield null, which is passed to formatDistanceLabel unchanged. toInt
        // truncates, so 1234.9 becomes 1234.
        val distance = location.distanceToUser(view.context)?.toInt()
        requireView().findViewById<MyMediumTextView>(R.id.tv_distance).text = formatDistanceLabel(distance, context!!)
        //endregion
    }

    override fun onDestroyView() {
        // Released before super tears the view down. Nulling the field keeps a later onStyleLoaded
        // from calling onDestroy on the same manager again.
        markerManager?.onDestroy()
        markerManager = null
        super.onDestroyView()
    }

    override fun getScreenNameRes() = R.string.screen_business_on_map

    override fun getLayoutId() = R.layout.fragment_business_map

    companion object Factory {
        fun newInstance(
            address: String? = null,
            loc: List<Double>? = null,
            icon: String? = null,
            color: String? = null,
            title: Int = R.string.empty_string
        ): BusinessMapFragment {
            val args = BusinessMapFragment()
            val bundle = Bundle()
            bundle.putString("bundle_key_address", address)
            // loc is read as longitude first, then latitude. For example, loc = [51.38, 35.71]
            // stores lat 35.71 and lon 51.38. A list with fewer than two elements throws here.
            bundle.putDouble("bundle_key_lat", loc?.get(1) ?: 35.718946)
            bundle.putDouble("bundle_key_lon", loc?.get(0) ?: 51.384245)
            bundle.putString("bundle_key_icon", icon)
            bundle.putString("bundle_key_color", color)
            bundle.putInt("bundle_fragment_title", title)
            args.arguments = bundle
            return args
        }
    }
}
