/*
 * Callback contract for reporting an item's expand state and string pairs.
 */
package ir.welveto.app.app.feed

interface ItemStateListener {

    enum class ExpandState {
        EXPANDED,
        COLLAPSED,
    }

    fun onStateChanged(state: ExpandState)
    fun onPairChanged(pair: Pair<String, String>)
}
