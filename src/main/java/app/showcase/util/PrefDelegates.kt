/*
 * Makes a Boolean property delegate stored in these preferences. The key defaults to the
 * property's name, a missing key reads as default, and writes are saved asynchronously with apply.
 */
package app.showcase.util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal fun SharedPreferences.booleanProperty(
    default: Boolean = false,
    key: String? = null
) = object : ReadWriteProperty<Any, Boolean> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
        return getBoolean(key ?: property.name, default)
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
        edit().putBoolean(key ?: property.name, value).apply()
    }
}
