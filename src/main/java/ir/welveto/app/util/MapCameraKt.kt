package ir.welveto.app.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.view.View
import com.androidisland.ezpermission.a.a_5
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.a
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.l_2
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.a0
import com.mapbox.mapboxsdk.maps.n_2
import ir.welveto.app.R
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.local.MySharedPref
import java.lang.ref.WeakReference

fun n_2.animateCameraTo(latLng: LatLng) {
    this.i(object : a {
        override fun a(it: n_2): CameraPosition {
            return CameraPosition.b().apply {
                d(latLng)
            }.b()
        }
    })
}

/**
 * Null when no user location is stored.
 */
fun LatLng.distanceToUser(context: Context): Double? {
    return MySharedPref(context).userLatLng?.a(this)
}

/**
 * Expects [longitude, latitude] as toLatLng reads it. Null on fewer than two entries or no stored
 * user location.
 */
fun List<Double>.distanceToUserFromList(context: Context): Double? {
    val latLng = this.toLatLng()
    return MySharedPref(context).userLatLng.let { sPref ->
        if (latLng!=null && sPref !=null)
            sPref.a(latLng)
        else
            null
    }
}

/**
 * Adds the Arabic comma U+060C and a space after the parent name. Empty when there is no parent or
 * its name is blank.
 */
fun JRegion.parentRegionLabel() : String {
    return if (this.parent != null && !this.parent?.name.isNullOrBlank()) "${this.parent?.name}\u060c " else ""
}

/**
 * The separator goes in only when both city and region names are non-blank. Null data gives "".
 */
fun cityRegionLabel(data:LocationData?) : String{
    return data?.let {
        "${data.city.name}${data.city?.name.isNullOrBlank().not().let { bool ->   if (bool && data.region?.name.isNullOrBlank().not()) "\u060c " else "" }}${data.region?.name ?: ""}"
    } ?: ""
}

/**
 * Fixed default center, at zoom 14.
 */
fun n_2.moveCameraToDefault() {
    this.moveCamera(35.718946, 51.384245, 14.0)
}

fun n_2.moveCamera(
    lat: Double,
    lon: Double,
    zoom: Double?
) {
    val cbuilder = CameraPosition.b()
        .d(LatLng(lat, lon))
    zoom?.let { cbuilder.f(it) }
    this.I(object : a {
        override fun a(it: n_2): CameraPosition {
            return cbuilder.b()
        }
    })
}

fun n_2.moveCameraTo(latLng: LatLng, zoom: Double?) {
    this.moveCamera(latLng.b(), latLng.c(), zoom)
}

/**
 * Null when either string is blank or not a number. A parse error is printed, not thrown.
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
 * Asks only for fine location. The callback receives granted, denied and permanently denied
 * permission sets.
 */
fun Context.requestLocationPermission(result: (granted: Set<String>, denied: Set<String>, deniedForever: Set<String>) -> Unit) {
    with(a_5.b(this)) {
        a("android.permission.ACCESS_FINE_LOCATION")
        b(result)
    }
}

fun n_2.resetMapSettings() {
    C().A0(false)
    C().i0(false)
    f0(6.0)
    e0(20.0)
    moveCameraToDefault()
}

@SuppressLint("MissingPermission")
fun n_2.enableMyLocation(
    context: Context,
    maxAnimationFps: Int = 8,
    button: FloatingActionButton? = null,
    style: a0,
    onClick: ((View) -> Unit)? = null
) {
    // Held weakly so the permission callback, which can arrive later, does not keep the map,
    // context, button, style or listener alive. If any of these has been cleared, its step is
    // skipped.
    val map = WeakReference(this)
    val mcontext = WeakReference(context)
    val mbutton = WeakReference(button)
    val mStyle = WeakReference(style)
    val monClick = WeakReference(onClick)

    with(a_5.b(context)) {
        a("android.permission.ACCESS_FINE_LOCATION")
        b { granted, _, _ ->
            if (granted.isNotEmpty()) {
                mStyle.get()?.let { streyle ->
                    if (streyle.n()) {
                        val myLoc = map.get()?.t()
                        myLoc?.let { lc ->
                            lc.p(
                                l_2.a(
                                    mcontext.get()!!,
                                    mStyle.get()!!
                                )
                                    .a()
                            )
                        }
                        myLoc?.M(true)
                        myLoc?.H(maxAnimationFps)
                        myLoc?.P(
                            4
                        )
                        mbutton.get()?.let { btn ->
                            btn.setOnClickListener {
                                myLoc?.v()?.let { loc ->
                                    map.get()?.animateCameraTo(LatLng(loc.latitude, loc.longitude))
                                }
                                monClick.get()?.invoke(it)
                            }
                            btn.s()
                        }
                    }
                }
            }
        }
    }
}

/**
 * 1000 or more is shown in whole kilometres, truncated, so 2500 shows as "2". Below that it is
 * shown in metres. Null shows "-".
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
 * Index 0 is longitude, index 1 is latitude. Entries after index 1 are ignored.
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
 * Same thresholds as formatDistanceLabel, producing "<number> <unit>".
 */
fun formatDistanceUnit(d: Number?, context: Context) =
    if ((d?.toInt()
            ?: 0) >= 1000
    ) {
        "${((d?.toInt() ?: 0) / 1000).formatInt()} ${context.getDynamicString(R.string.all_unit_kilo_meter)}"
    } else {
        "${(d?.toInt()?.formatInt() ?: "-")} ${context.getDynamicString(R.string.all_unit_meter)}"
    }

/**
 * Returns 0.0 when there is no view.
 */
fun n_2.visibleRegionRadius(view: MapView?) : Double {
    return view?.let {
        val topPoint = PointF((view.right).toFloat(), (view.top).toFloat())
        val farLeftLatLng = z().c(topPoint)
        z().h().e?.f()!!.a(farLeftLatLng)
    } ?: 0.0
}
