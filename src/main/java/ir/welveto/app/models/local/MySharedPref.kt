/*
 * Stores per-user state in a private SharedPreferences file: login token and flag, chosen
 * location, recent search keywords, payment values, night mode and a location permission flag.
 * Object values are kept as Gson JSON text and parsed on every read. The location getters turn
 * parse failures into null, and search history turns them into an empty set. putUserLocation
 * writes city, region and coordinates together, and the derived location getters combine those
 * three entries. Writes use apply, so they are saved asynchronously.
 */
package ir.welveto.app.models.local

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.mapbox.mapboxsdk.geometry.LatLng

import ir.welveto.app.helpers.NightModeHelper
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.body.BSafePaymentActive

class MySharedPref(context: Context) {
    private val PREF_NAME = "my_shared_preferences"
    private val USER_TOKEN = "user_token"
    private val USER_IS_LOGIN = "user_is_login"
    private val KEY_SEARCH_HISTORY_LIST = "search_history_1ist"
    private val KEY_SAFE_PAYMENT_START = "key_safe_payment_start"
    private val KEY_USER_REGION = "user_region"
    private val KEY_USER_CITY = "user_city"
    private val KEY_USER_LATLNG = "user_latlng"
    private val KEY_SAFE_PAYMENT_DISABLE = "safe_payment_show"
    private val KEY_NIGHT_MODE = "night_mode"
    /**
     * Upper bound on how many keywords putSearchHistory keeps.
     */
    private val SEARCH_HISTORY_MAX_SIZE = 3
    private val USER_WALLET_IBAN = "user_wallet_iban"
    private val USER_LOCATION_PERMISSION_RATIONALE = "user_location_permission_rationale"

    private val sp =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * All three entries go into one editor and are applied together. A null region is written as
     * the text null, which userRegion parses back to null.
     */
    fun putUserLocation(city: JRegion, region: JRegion?, latLng: LatLng) {
        val gson = Gson()
        sp.edit()
            .putString(KEY_USER_CITY, gson.toJson(city))
            .putString(KEY_USER_REGION, gson.toJson(region))
            .putString(KEY_USER_LATLNG, gson.toJson(latLng))
            .apply()
    }

    /**
     * Blank keywords are ignored. For example, history [a, b, c] plus d gives [a, b, c, d];
     * reversing and taking three gives [d, c, b], and reversing again gives [b, c, d]. A keyword
     * already in the set keeps its old place, and entries that become equal after trimming
     * collapse into one.
     */
    fun putSearchHistory(keyword: String) {
        if (keyword.isBlank())
            return
        getSearchHistory()
            .toMutableSet()
            .apply { add(keyword) }
            // keep only the most recently added entries
            .reversed()
            .take(SEARCH_HISTORY_MAX_SIZE)
            .reversed()
            .map { kw -> kw.trim() }
            .toMutableSet()
            .also { cleanSearchHistory ->
                sp.edit()
                    .putString(KEY_SEARCH_HISTORY_LIST, Gson().toJson(cleanSearchHistory.toList()))
                    .apply()
            }
    }

    /**
     * A missing entry parses from the default [] to an empty set. Any parse exception deletes the
     * stored entry and returns an empty set, so a bad value does not fail later calls too.
     */
    fun getSearchHistory(): Set<String> = try {
        Gson().fromJson(sp.getString(KEY_SEARCH_HISTORY_LIST, "[]"), object : TypeToken<Set<String>>() {}.type)
    } catch (e: Exception){
        sp.edit()
            .remove(KEY_SEARCH_HISTORY_LIST)
            .apply()
        emptySet<String>()
    }



    /**
     * Never null on read: a missing token comes back as an empty string.
     */
    var token
        get() = sp.getString(USER_TOKEN, "") ?: ""
        set(value) {
            sp.edit()
                .putString(USER_TOKEN, value)
                .apply()
        }

    var userIsLogin
        get() = sp.getBoolean(USER_IS_LOGIN, false)
        set(value) {
            sp.edit().putBoolean(USER_IS_LOGIN, value).apply()
        }

    /**
     * Null until set; writing null removes the entry.
     */
    var userWalletIBAN
        get() = sp.getString(USER_WALLET_IBAN, null)
        set(value) {
            sp.edit().putString(USER_WALLET_IBAN, value).apply()
        }


    /**
     * With nothing stored, the getter parses an empty string, for which Gson returns null, so
     * callers must handle a null result.
     */
    var safePaymentActiveData
        get() = Gson().fromJson(sp.getString(KEY_SAFE_PAYMENT_START, ""), BSafePaymentActive::class.java)
        set(value) {
            sp.edit()
                .putString(KEY_SAFE_PAYMENT_START, Gson().toJson(value))
                .apply()
        }

    /**
     * Java callers see this function as safePaymentDisabled, because the plain name would clash on
     * the JVM with the getter of the property below.
     */
    @JvmName("safePaymentDisabled")
    fun getSafePaymentDisable() = safePaymentDisable

    var safePaymentDisable
        get() = sp.getBoolean(KEY_SAFE_PAYMENT_DISABLE, false)
        set(value) {
            sp.edit().putBoolean(KEY_SAFE_PAYMENT_DISABLE, value).apply()
        }

    /**
     * Empty or missing text gives null, and malformed JSON is caught and also gives null.
     */
    val userRegion
        get() =
            with(sp.getString(KEY_USER_REGION, null)) {
                if (this?.isNotEmpty() == true)
                    try {
                        Gson().fromJson(this, JRegion::class.java)
                    } catch (ignored: JsonSyntaxException) {
                        null
                    }
                else null
            }

    /**
     * Uses the same parsing rules as userRegion, reading the city entry.
     */
    val userCity
        get() =
            with(sp.getString(KEY_USER_CITY, null)) {
                if (this?.isNotEmpty() == true)
                    try {
                        Gson().fromJson(this, JRegion::class.java)
                    } catch (ignored: JsonSyntaxException) {
                        null
                    }
                else null
            }

    /**
     * True only when city, region and coordinates all read as null, which includes entries that
     * fail to parse.
     */
    val isFirstTimeAppBeingOpened: Boolean
        get() =
            userCity == null && userRegion == null && userLatLng == null

    /**
     * Holds the coordinates saved by putUserLocation, with the same null rules as userRegion.
     */
    val userLatLng: LatLng?
        get() =
            with(sp.getString(KEY_USER_LATLNG, null)) {
                if (this?.isNotEmpty() == true)
                    try {
                        Gson().fromJson(this, LatLng::class.java)
                    } catch (ignored: JsonSyntaxException) {
                        null
                    }
                else null
            }

    /**
     * Joins the city and region names, adding the separator only when both are non-blank: city A
     * with region B gives "A، B", city A alone gives "A", and neither gives an empty string.
     */
    val userLocation
        get() =
            with(userCity) {
                val city = this
                with(userRegion) {
                    val region = this
                    val cityName = city?.name
                    val regionName = region?.name
                    "${cityName ?: ""}${
                        if (cityName?.isNotBlank() == true && regionName?.isNotBlank() == true) "، " else ""
                    }${regionName ?: ""}"
                }
            }

    /**
     * Null unless both coordinates and city are present; the region inside the result may be null.
     */
    val userLocationData
        get() =
            userLatLng?.let { latLng ->
                userCity?.let { city ->
                    LocationData(city, userRegion, latLng)
                }
            }

    fun setNightModeType(mode: Int) {
        sp.edit().putInt(KEY_NIGHT_MODE, mode).apply()
    }

    /**
     * Falls back to NightModeHelper.NightMode.DEFAULT.value when no mode has been saved.
     */
    fun getNightModeType(): Int =
        sp.getInt(KEY_NIGHT_MODE, NightModeHelper.NightMode.DEFAULT.value)

    /**
     * The renamed accessors let this property coexist on the JVM with the get and set functions
     * below.
     */
    @get:JvmName("locationPermissionRationaleValue")
    @set:JvmName("putLocationPermissionRationale")
    var locationPermissionRationale: Boolean
        get() = getLocationPermissionRationale()
        set(value) = setLocationPermissionRationale(value)

    /**
     * Writes only while the stored flag is still false, so once true is saved, this method can
     * never reset it to false.
     */
    fun setLocationPermissionRationale(b: Boolean) {
        if (getLocationPermissionRationale().not())
            sp.edit()
                .putBoolean(USER_LOCATION_PERMISSION_RATIONALE, b)
                .apply()
    }

    fun getLocationPermissionRationale(): Boolean =
        sp.getBoolean(USER_LOCATION_PERMISSION_RATIONALE, false)



    /**
     * Parses each array element into tClass. If parsing fails partway, the stack trace is printed
     * and the elements converted so far are returned, or an empty list if none were.
     */
    private fun <T> convertFromJsonArray(tClass: Class<T>, jsonArrayString: String): List<T> {
        val list: MutableList<T> = arrayListOf()
        try {
            val element = JsonParser().parse(jsonArrayString)
            val jsonArray = element.asJsonArray
            val gson = Gson()
            for (ob in jsonArray)
                list.add(gson.fromJson(ob, tClass))
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
        return list
    }

    /**
     * Serialises the list to a JSON tree and returns its text only when the tree is an array;
     * otherwise it returns null.
     */
    private fun <T> convertToJsonArray(list: ArrayList<T>): String? {
        val gson = Gson()
        val element = gson.toJsonTree(list, object : TypeToken<ArrayList<T>>() {}.type)
        return if (element.isJsonArray) element.asJsonArray.toString() else null
    }

}
