/*
 * Wraps an optional callback as a function; invoking with null does nothing.
 */
package ir.welveto.app.app.base

class CallbackRunner internal constructor(private val callback: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        callback?.invoke()
    }
}
