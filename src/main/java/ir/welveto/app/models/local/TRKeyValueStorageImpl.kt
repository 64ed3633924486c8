/*
 * Stores strings and ints in a private SharedPreferences file chosen by PrefType, so each type
 * keeps its own keys apart.
 */
package ir.welveto.app.models.local

import android.content.Context
import android.content.SharedPreferences

class TRKeyValueStorageImpl(context: Context, type: PrefType) : TRKeyValueStorage {
    enum class PrefType(val typeName: String) {
        CART("cart")
    }

    /**
     * Each PrefType gets its own preferences file named by typeName.
     */
    private var sp: SharedPreferences =
        context.getSharedPreferences(type.typeName, Context.MODE_PRIVATE)

    override fun putString(key: String, value: String?) {
        val editor = sp.edit()
        editor.putString(key, value)
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply()
    }

    override fun putInt(key: String, value: Int) {
        val editor = sp.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    /**
     * Missing keys read as 0 for ints and as null for strings.
     */
    override fun getInt(key: String): Int {
        return sp.getInt(key, 0)
    }

    override fun getString(key: String): String? {
        return sp.getString(key, null)
    }

}
