/*
 * Callbacks fired when a list scrolls up or down past a threshold.
 */
package ir.welveto.app.app.components.widgets.smartrecyclerview

interface RangeScrollListener {
    fun onScrolledUp()
    fun onScrolledDown()
}
