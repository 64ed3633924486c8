/*
 * Persists a map from showcase keys to integers as one JSON string under a single preference key.
 * Reading returns a new empty map when nothing is stored, and writing replaces the whole map.
 * Callers update it by reading, changing and then writing it back.
 */
package app.showcase.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Simple store backed by the SharedPreferences named "overlay_pref".
 */
class ShowcaseStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("overlay_pref", Context.MODE_PRIVATE)

    private var tooltipDisplayed: Boolean by prefs.booleanProperty()

    fun getDisplayedShowcases(): HashMap<String, Int> {
        val jsonString = prefs.getString(SHOWCASE_PREF_KEY, null)
        if (jsonString.isNullOrBlank()) return hashMapOf()
        // The TypeToken keeps the generic type at runtime, so Gson builds a HashMap with Int
        // values instead of its default map with Double numbers.
        val type = object : TypeToken<HashMap<String, Int>>() {}.type
        return Gson().fromJson<HashMap<String, Int>>(jsonString, type)
    }

    fun setDisplayedShowcases(map: HashMap<String, Int>) {
        val jsonString = Gson().toJson(map)
        // apply saves asynchronously, but the next get call sees the new value at once.
        prefs.edit().putString(SHOWCASE_PREF_KEY, jsonString).apply()
    }

    companion object {
        private const val SHOWCASE_PREF_KEY = "displayed_showcase_list"
    }
}
