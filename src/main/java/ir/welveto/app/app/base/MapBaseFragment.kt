/*
 * Base for fragments that host a map view. It forwards each fragment lifecycle event to the view
 * returned by getMapView, and skips the event when that returns null. After the view is created,
 * it requests the map asynchronously, stores it, resets its settings and loads a style chosen by
 * night mode, with a marker image added. Once the style is ready, it is stored and passed with the
 * map to the subclass's onStyleLoaded, so both stay null until then.
 */
package ir.welveto.app.app.base

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import ir.welveto.app.R
import ir.welveto.app.helpers.MarkerIconFactory
import ir.welveto.app.helpers.NightModeHelper
import ir.welveto.app.util.resetMapSettings

abstract class MapBaseFragment : BaseFragment() {
    /**
     * Set in setupMap when the map becomes ready. It is null before that and whenever getMapView
     * returned null.
     */
    protected var map: MapboxMap? = null
    @JvmField protected var style: Style? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates the subclass layout without attaching it, since the fragment manager attaches
        // the returned view itself.
        return inflater.inflate(this.getLayoutId(), container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val mapView = this.getMapView()
        if (mapView != null) {
            // Releases the map view together with the fragment's view, not with the fragment.
            mapView.onDestroy()
        }

    }

    override fun onPause() {
        super.onPause()
        val mapView = this.getMapView()
        if (mapView != null) {
            mapView.onPause()
        }

    }

    override fun onResume() {
        super.onResume()
        val mapView = this.getMapView()
        if (mapView != null) {
            mapView.onResume()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val mapView = this.getMapView()
        if (mapView != null) {
            // Lets the map view write its own state into the bundle, which onViewCreated later
            // hands back to its onCreate.
            mapView.onSaveInstanceState(outState)
        }

    }

    /**
     * Uses the dark style URL when night mode resolves to night and the street style otherwise. It
     * registers the marker bitmap under the key ICON_ID so the style's layers can refer to it.
     * This throws if the fragment is detached, because context is forced non-null.
     */
    open fun createStyleBuilder(): Style.Builder {
        val markerBitmap = this.loadMarkerBitmap()
        val mapUri = if (NightModeHelper.resolveNightMode(
                this@MapBaseFragment.context!!
            ) == NightModeHelper.NightMode.NIGHT.value
        ) "https://www.parsimap.com/styles/dark.json" else "https://www.parsimap.com/styles/street.json"
        val builder = Style.Builder()
        builder.fromUrl(mapUri)
        builder.withImage("ICON_ID", markerBitmap)
        return builder
    }

    override fun onStart() {
        super.onStart()
        val mapView = this.getMapView()
        if (mapView != null) {
            mapView.onStart()
        }

    }

    internal fun getMap(): MapboxMap? {
        return this.map
    }

    override fun onStop() {
        super.onStop()
        val mapView = this.getMapView()
        if (mapView != null) {
            mapView.onStop()
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var mapView = this.getMapView()
        if (mapView != null) {
            // The map view gets onCreate with the saved state before the map is requested below.
            mapView.onCreate(savedInstanceState)
        }

        mapView = this.getMapView()
        if (mapView != null) {
            mapView.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(mapboxMap: MapboxMap) {
                    this@MapBaseFragment.setupMap(mapboxMap)
                }
            })
        }

    }

    override fun onLowMemory() {
        super.onLowMemory()
        val mapView = this.getMapView()
        if (mapView != null) {
            mapView.onLowMemory()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    abstract fun getMapView(): MapView?

    abstract fun onStyleLoaded(
        map: MapboxMap,
        style: Style
    )

    /**
     * Returns the same field as getMap, but is public rather than internal.
     */
    fun getMapInstance(): MapboxMap? {
        return this.map
    }

    fun getStyle(): Style? {
        return this.style
    }

    fun setStyle(style: Style?) {
        this.style = style
    }

    /**
     * Open so subclasses can supply another marker. The default draws the localized default
     * service icon string and needs an attached context.
     */
    open fun loadMarkerBitmap(): Bitmap {
        val context = this@MapBaseFragment.context!!
        return MarkerIconFactory.createMarkerBitmap(context, this.getLocalizedString(R.string.icon_service_default))
    }

    /**
     * Runs from the getMapAsync callback. The map is stored and reset before the style load
     * starts. The style is saved before onStyleLoaded runs, so subclass code there can also read
     * it through getStyle.
     */
    fun setupMap(map: MapboxMap) {
        this.map = map
        map.resetMapSettings()
        map.setStyle(createStyleBuilder(), object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                this@MapBaseFragment.setStyle(style)
                this@MapBaseFragment.onStyleLoaded(map, style)
            }
        })
    }
}
