/*
 * Declares string and integer get and put operations by key for a key-value store.
 */
package ir.welveto.app.models.local

interface TRKeyValueStorage {
    fun putString(key: String, value: String?)
    fun getString(key: String): String?
    fun putInt(key: String, value: Int)
    fun getInt(key: String): Int
}
