/*
 * A reusable callback that does nothing when invoked, for required but unused listeners.
 */
package ir.welveto.app.app.chat

object NoOpAction: () -> Unit {
    override fun invoke() = Unit
}
