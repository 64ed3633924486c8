/*
 * Empty ActionCallback base, so subclasses override only the outcome they need.
 */
package ir.welveto.app.helpers.callbacks

open class NoOpActionCallback : ActionCallback {
    override fun onAction() {

    }

    override fun onDismiss() {

    }

}
