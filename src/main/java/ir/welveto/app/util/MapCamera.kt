/*
 * Map, location and distance helpers built on Mapbox. They move the camera to a point or to a
 * fixed default position, apply the initial map settings, and turn on the user-location layer
 * after a permission request. They also build place and distance labels. Distances to the user
 * read the stored user position from MySharedPref on each call. Coordinate lists are read with
 * longitude first, and enableMyLocation does nothing until a fully loaded style is available.
 */
package ir.welveto.app.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.view.View
import com.androidisland.ezpermission.EzPermission
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import ir.welveto.app.R
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.local.MySharedPref
import java.lang.ref.WeakReference

/**
 * Only the target is set on the builder, so the animation changes where the camera points and
 * nothing else is given.
 */
fun MapboxMap.animateCameraTo(latLng: LatLng) {
    this.animateCamera(object : CameraUpdate {
        override fun getCameraPosition(it: MapboxMap): CameraPosition {
            return CameraPosition.Builder().apply {
                target(latLng)
            }.build()
        }
    })
}

/**
 * Returns null when no user position is stored; otherwise returns the distance from that position
 * to this point, in meters as Mapbox's LatLng.distanceTo gives it.
 */
fun LatLng.distanceToUser(context: Context): Double? {
    return MySharedPref(context).userLatLng?.distanceTo(this)
}

/**
 * Returns null if the list has fewer than two values or if no user position is stored; plain let
 * is used, so both null cases are checked inside the block.
 */
fun List<Double>.distanceToUserFromList(context: Context): Double? {
    val latLng = this.toLatLng()
    return MySharedPref(context).userLatLng.let { sPref ->
        if (latLng!=null && sPref !=null)
            sPref.distanceTo(latLng)
        else
            null
    }
}

/**
 * Gives the parent's name followed by an Arabic comma and a space when the parent has a non-blank
 * name, and an empty string otherwise; a parent named "X" gives "X، ".
 */
fun JRegion.parentRegionLabel() : String {
    return if (this.parent != null && !this.parent?.name.isNullOrBlank()) "${this.parent?.name}\u060c " else ""
}

/**
 * The Arabic comma goes between city and region only when both names are non-blank. City "A" alone
 * gives "A", and city "A" with region "B" gives "A، B". Null data gives "".
 */
fun cityRegionLabel(data:LocationData?) : String{
    return data?.let {
        "${data.city.name}${data.city?.name.isNullOrBlank().not().let { bool ->   if (bool && data.region?.name.isNullOrBlank().not()) "\u060c " else "" }}${data.region?.name ?: ""}"
    } ?: ""
}

val LocationData.cityRegionLabel get() = cityRegionLabel(this)

/** The city/region label of the location (as shown in the location field). */
fun LocationData?.toCityRegionLabel() = cityRegionLabel(this)

/**
 * Moves without animation to a fixed coordinate at zoom 14.
 */
fun MapboxMap.moveCameraToDefault() {
    this.moveCamera(35.718946, 51.384245, 14.0)
}

fun MapboxMap.moveCamera(
    lat: Double,
    lon: Double,
    zoom: Double?
) {
    val cbuilder = CameraPosition.Builder()
        .target(LatLng(lat, lon))
    // Zoom is set on the builder only when it is given. A null zoom leaves only the target set.
    zoom?.let { cbuilder.zoom(it) }
    // The builder is built only when the map asks this update for its position.
    this.moveCamera(object : CameraUpdate {
        override fun getCameraPosition(it: MapboxMap): CameraPosition {
            return cbuilder.build()
        }
    })
}

fun MapboxMap.moveCameraTo(latLng: LatLng, zoom: Double?) {
    this.moveCamera(latLng.getLatitude(), latLng.getLongitude(), zoom)
}

/**
 * The receiver is never read; the result depends only on the two strings. Null or blank strings
 * give null, and so does non-numeric text, after its stack trace is printed.
 */
fun LatLng.parseLatLng(strLat: String?, strLng: String?): LatLng? {
    var latLng: LatLng? = null
    if (!strLat.isNullOrBlank() && !strLng.isNullOrBlank())
        try {
            val lat = strLat.toDouble()
            val lng = strLng.toDouble()
            latLng = LatLng(lat, lng)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

    return latLng
}

/**
 * Requests fine location only and passes the granted, denied and permanently denied sets straight
 * to result.
 */
fun Context.requestLocationPermission(result: (granted: Set<String>, denied: Set<String>, deniedForever: Set<String>) -> Unit) {
    with(EzPermission.with(this)) {
        permissions(Manifest.permission.ACCESS_FINE_LOCATION)
        request(result)
    }
}

fun MapboxMap.resetMapSettings() {
    getUiSettings().setTiltGesturesEnabled(false)
    getUiSettings().setRotateGesturesEnabled(false)
    // The zoom limits are set before the default move, so its zoom of 14 falls within 6 to 20.
    setMinZoomPreference(6.0)
    setMaxZoomPreference(20.0)
    moveCameraToDefault()
}

/**
 * Acts only if fine location is granted and the style is fully loaded when the answer arrives. The
 * location component is then activated and set to compass mode with a capped animation rate. The
 * optional button is wired up and shown.
 */
@SuppressLint("MissingPermission")
fun MapboxMap.enableMyLocation(
    context: Context,
    maxAnimationFps: Int = 8,
    button: FloatingActionButton? = null,
    style: Style,
    onClick: ((View) -> Unit)? = null
) {
    // Held weakly so the permission callback, which can arrive later, does not keep the map,
    // context, button or style alive. If any of these has been cleared, its step is
    // skipped. The listener is held directly so it is still there when the button is tapped.
    val map = WeakReference(this)
    val contextRef = WeakReference(context)
    val buttonRef = WeakReference(button)
    val styleRef = WeakReference(style)

    with(EzPermission.with(context)) {
        permissions(Manifest.permission.ACCESS_FINE_LOCATION)
        request { granted, _, _ ->
            if (granted.isNotEmpty()) {
                styleRef.get()?.let { loadedStyle ->
                    if (loadedStyle.isFullyLoaded()) {
                        val myLoc = map.get()?.getLocationComponent()
                        myLoc?.let { lc ->
                            lc.activateLocationComponent(
                                LocationComponentActivationOptions.builder(
                                    contextRef.get()!!,
                                    styleRef.get()!!
                                )
                                    .build()
                            )
                        }
                        // The calls go through the null-safe myLoc, so they are skipped when the
                        // map reference has been cleared.
                        myLoc?.setLocationComponentEnabled(true)
                        myLoc?.setMaxAnimationFps(maxAnimationFps)
                        myLoc?.setRenderMode(
                            RenderMode.COMPASS
                        )
                        buttonRef.get()?.let { btn ->
                            btn.setOnClickListener {
                                // The last known location is read at tap time, not at setup. With
                                // no location the camera stays put, but onClick still runs.
                                myLoc?.getLastKnownLocation()?.let { loc ->
                                    map.get()?.animateCameraTo(LatLng(loc.latitude, loc.longitude))
                                }
                                onClick?.invoke(it)
                            }
                            // The button is made visible only after the component is set up.
                            btn.show()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Values of 1000 or more fill the kilometer string after integer division by 1000, so 2750 gives
 * 2. Smaller values fill the meter string as they are. A null d takes the meter branch and shows
 * "-".
 */
fun formatDistanceLabel(d: Number?, context: Context) =
    if ((d?.toInt()
            ?: 0) >= 1000
    ) {
        context.getDynamicString(R.string.all_distance_from_you_km).fillPlaceholders(
            ((d?.toInt() ?: 0) / 1000).formatInt()
        )
    } else {
        context.getDynamicString(R.string.all_distance_from_you_m)
            .fillPlaceholders((d?.toInt()?.formatInt() ?: "-"))
    }

/**
 * Index 1 is read as latitude and index 0 as longitude, the GeoJSON order. Elements after the
 * second are ignored, and a list shorter than two gives null.
 */
fun List<Double>.toLatLng(): LatLng? {
    return if (size > 1)
        LatLng(
            this[1],
            this[0]
        )
    else null
}

/**
 * Uses the same 1000 threshold and integer division as formatDistanceLabel, but appends a unit
 * word after a space instead of filling a template.
 */
fun formatDistanceUnit(d: Number?, context: Context) =
    if ((d?.toInt()
            ?: 0) >= 1000
    ) {
        "${((d?.toInt() ?: 0) / 1000).formatInt()} ${context.getDynamicString(R.string.all_unit_kilo_meter)}"
    } else {
        "${(d?.toInt()?.formatInt() ?: "-")} ${context.getDynamicString(R.string.all_unit_meter)}"
    }

@JvmName("formatDistanceUnitOfReceiver")
fun Number?.formatDistanceUnit(context: Context) = formatDistanceUnit(this, context)

/**
 * Measures from the center of the visible bounds to the map point under the view's right and top
 * values. A null view gives 0.0.
 */
fun MapboxMap.visibleRegionRadius(view: MapView?) : Double {
    return view?.let {
        val topPoint = PointF((view.right).toFloat(), (view.top).toFloat())
        val farRightLatLng = getProjection().fromScreenLocation(topPoint)
        getProjection().getVisibleRegion().latLngBounds?.getCenter()!!.distanceTo(farRightLatLng)
    } ?: 0.0
}
