/*
 * Supplies a slider tap handler that does nothing when invoked.
 */
package ir.welveto.app.app.feed.home

internal object SliderNoOpListener : () -> Unit {
    override fun invoke() {
        // No operation
    }
}
