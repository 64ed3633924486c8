/*
 * Keeps app-wide settings in a private SharedPreferences file, each under its own string key.
 * Flags and numbers are stored as primitives. Maps, lists and model objects are stored as JSON
 * text, written by Gson (or by org.json for price options) and parsed again on every read. Nothing
 * is cached in the object, so each JSON-backed list or map that is returned is a freshly parsed
 * copy. Writes go through the core-ktx edit block, which applies them asynchronously.
 */
package ir.welveto.app.models.local

import android.content.Context

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import ir.welveto.app.models.JFilter
import ir.welveto.app.models.lang.JLang
import ir.welveto.app.models.lang.JLanguage
import ir.welveto.app.models.response.JNewPostText
import ir.welveto.app.models.theme.JTheme

import org.json.JSONObject

class AppConfigSharedPref(context: Context) {
    companion object {
        const val SEARCH_DEFAULT_TAB_BUSINESS = 0
        const val SEARCH_DEFAULT_TAB_POST = 1
    }


    /**
     * Name of the preferences file; the constants below are entry keys inside it, so renaming any
     * key leaves values already saved under the old name unread.
     */
    private val PREF_NAME = "app_config_shared_preferences"
    private val DISPLAY_LIKE = "display_like"
    private val SEARCH_DEFAULT_TAB = "search_default_tab"
    private val PRICE_OPTIONS = "price_options"
    private val MAP_BOX_TOKEN = "map_box_token"
    private val DEFAULT_FILTER_LIST = "default_filter_list"
    private val IS_FILTER_AVAILABLE = "is_filter_available"
    private val HIDDEN_WEB_VIEW_LINK = "hidden_web_view_link"
    private val NEW_POST_TEXT = "new_post_text"
    private val IS_LTR = "is_ltr"
    private val AVAILABLE_LANGUAGE_LIST = "available_language_list"
    private val SELECTED_LANG_CODE = "selected_lang_code"
    private val LANGUAGE_DATA = "language_data"
    private val THEME_DATA = "theme_data"
    private val DOWNLOADED_FONT_FILE_URLS = "downloaded_font_file_urls"


    private val sp =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Defaults to true when nothing is stored, and setDisplayLikeCount turns null into true, so an
     * unset value and a null write read back the same.
     */
    fun doDisplayLikeCount() = sp.getBoolean(DISPLAY_LIKE, true)

    fun setDisplayLikeCount(b: Boolean?) {
        sp.edit {
            putBoolean(DISPLAY_LIKE, b ?: true)
        }
    }

    // a stored POST tab yields BUSINESS, any other stored value yields POST
    @get:JvmName("searchDefaultTabValue")
    val searchDefaultTab get() = getSearchDefaultTab()

    /**
     * An unset entry reads as 0, so a fresh install gets SEARCH_DEFAULT_TAB_POST; the property
     * above carries a JvmName because its default getter name would clash with this function on
     * the JVM.
     */
    fun getSearchDefaultTab(): Int =
        when (sp.getInt(SEARCH_DEFAULT_TAB, 0)) {
            SEARCH_DEFAULT_TAB_POST -> SEARCH_DEFAULT_TAB_BUSINESS
            else -> SEARCH_DEFAULT_TAB_POST
        }

    /**
     * A null tab is stored as 0, the BUSINESS constant.
     */
    fun setSearchDefaultTab(tabNumber: Int?) {
        sp.edit {
            putInt(SEARCH_DEFAULT_TAB, tabNumber ?: 0)
        }
    }


    /**
     * The renamed getter keeps the property from clashing with getPriceOptions on the JVM.
     */
    @get:JvmName("priceOptionsMap")
    val priceOptions get() = getPriceOptions()

    /**
     * Missing, empty or blank text yields a new empty map; otherwise Gson parses the stored JSON
     * object into string keys and values.
     */
    fun getPriceOptions(): HashMap<String, String> {
        val priceOptionsJson = sp.getString(PRICE_OPTIONS, "")
        var map = HashMap<String, String>()
        if (priceOptionsJson?.isNotBlank() == true)
            map = Gson()
                .fromJson(
                    priceOptionsJson,
                    object : TypeToken<HashMap<String, String>>() {}.type
                )
        return map
    }

    /**
     * Null or empty maps are saved as an empty string, which getPriceOptions reads back as an
     * empty map; others become JSON object text, e.g. a map of a to 1 is saved as {"a":"1"}.
     */
    fun setPriceOptions(map: Map<String, String>?) {
        val value = if (map?.isNotEmpty() == true)
            JSONObject(map).toString()
        else ""
        sp.edit {
            putString(PRICE_OPTIONS, value)
        }
    }

    /**
     * Declared nullable, but the getter turns a missing value into an empty string and the setter
     * stores null as an empty string, so reads never return null.
     */
    var mapToken: String?
        get() = sp.getString(MAP_BOX_TOKEN, "") ?: ""
        set(token) {
            sp.edit {
                putString(MAP_BOX_TOKEN, token ?: "")
            }
        }

    /**
     * Gson writes a null list as the text null; on reading, that text is not blank and Gson parses
     * it back to null, so a null survives the round trip.
     */
    var defaultFilterList: ArrayList<JFilter>?
        get() {
            with(sp.getString(DEFAULT_FILTER_LIST, null)) {
                return if (this?.isNotBlank() == true) Gson()
                    .fromJson(
                        this,
                        object : TypeToken<ArrayList<JFilter>>() {}.type
                    ) else {
                    null
                }
            }
        }
        set(value) {
            sp.edit { putString(DEFAULT_FILTER_LIST, Gson().toJson(value)) }
        }

    /**
     * Defaults to false until a value is stored.
     */
    var isFilterAvailable
        get() = sp.getBoolean(IS_FILTER_AVAILABLE,false)
        set(value) = sp.edit(){ putBoolean(IS_FILTER_AVAILABLE, value) }

    /**
     * Stays null until set; passing null to SharedPreferences putString removes the entry.
     */
    var hiddenWebViewLink
        get() = sp.getString(HIDDEN_WEB_VIEW_LINK, null)
        set(value) {
            sp.edit { putString(HIDDEN_WEB_VIEW_LINK, value) }
        }

    /**
     * Uses the same JSON scheme as defaultFilterList: missing or blank text gives null, and
     * otherwise the whole object is parsed from Gson output.
     */
    var newPostText: JNewPostText?
        get() {
            with(sp.getString(NEW_POST_TEXT, null)) {
                return if (this?.isNotBlank() == true) Gson()
                    .fromJson(
                        this,
                        object : TypeToken<JNewPostText>() {}.type
                    ) else {
                    null
                }
            }
        }
        set(value) {
            sp.edit { putString(NEW_POST_TEXT, Gson().toJson(value)) }
        }


    /**
     * Defaults to true when nothing is stored.
     */
    var isLtr
        get() = sp.getBoolean(IS_LTR, true)
        set(value) = sp.edit() {
            putBoolean(IS_LTR, value)
        }


    /**
     * Never null: a missing or blank entry gives a new empty list. Because every read parses
     * afresh, changes to the returned list are saved only when the list is assigned back.
     */
    var availableLanguageList: ArrayList<JLanguage>
        get() =
            with(sp.getString(AVAILABLE_LANGUAGE_LIST, null)) {
                if (this?.isNotBlank() == true)
                    Gson().fromJson(
                        this,
                        object : TypeToken<ArrayList<JLanguage>>() {}.type
                    )
                else ArrayList()
            }
        set(value) =
            sp.edit() {
                putString(AVAILABLE_LANGUAGE_LIST, Gson().toJson(value))
            }

    /**
     * Null until set; assigning null removes the entry.
     */
    var selectedLanguageCode
        get() = sp.getString(SELECTED_LANG_CODE, null)
        set(value) = sp.edit() {
            putString(SELECTED_LANG_CODE, value)
        }

    /**
     * Parsed from Gson JSON on each read; missing or blank text yields null.
     */
    var languageData: JLang?
        get() {
            with(sp.getString(LANGUAGE_DATA, null)) {
                return if (this?.isNotBlank() == true) Gson()
                    .fromJson(
                        this,
                        object : TypeToken<JLang>() {}.type
                    ) else {
                    null
                }
            }
        }
        set(value) {
            sp.edit { putString(LANGUAGE_DATA, Gson().toJson(value)) }
        }

    /**
     * Follows the same pattern as languageData, under its own key.
     */
    var themeData: JTheme?
        get() {
            with(sp.getString(THEME_DATA, null)) {
                return if (this?.isNotBlank() == true) Gson()
                    .fromJson(
                        this,
                        object : TypeToken<JTheme>() {}.type
                    ) else {
                    null
                }
            }
        }
        set(value) {
            sp.edit { putString(THEME_DATA, Gson().toJson(value)) }
        }


    /**
     * Stored under the DOWNLOADED_FONT_FILE_URLS key, and missing text gives a new empty map. As
     * with the language list, edits to the returned map persist only when the whole map is
     * assigned back.
     */
    var downloadedFontFileNames: HashMap<String, String>
        get() =
            with(sp.getString(DOWNLOADED_FONT_FILE_URLS, null)) {
                if (this?.isNotBlank() == true)
                    Gson().fromJson(
                        this,
                        object : TypeToken<HashMap<String, String>>() {}.type
                    )
                else HashMap()
            }
        set(value) =
            sp.edit() {
                putString(DOWNLOADED_FONT_FILE_URLS, Gson().toJson(value))
            }


}
