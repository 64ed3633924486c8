/*
 * Two-way outcome callback, with one method for acting and one for dismissing.
 */
package ir.welveto.app.helpers.callbacks

interface ActionCallback {
    fun onAction()
    fun onDismiss()
}
