/*
 * A dialog button handler that calls the callback's onAction before dismissing the dialog, for any
 * button id.
 */
package ir.welveto.app.app.createpost

import android.content.DialogInterface
import ir.welveto.app.helpers.callbacks.ActionCallback

class NegativeClickListener(private val callback: ActionCallback) :
    ((DialogInterface, Int) -> Unit) {
    override fun invoke(dialog: DialogInterface, btnId: Int) {
        onNegative(dialog, btnId)
    }

    fun onNegative(dialog: DialogInterface, btnId: Int) {
        callback.onAction()
        dialog.dismiss()
    }
}
