/*
 * A dialog button handler that calls the callback's onDismiss first and then dismisses the dialog;
 * the button id is ignored.
 */
package ir.welveto.app.app.createpost

import android.content.DialogInterface
import ir.welveto.app.helpers.callbacks.ActionCallback

class ConfirmClickListener(private val callback: ActionCallback) :
    ((DialogInterface, Int) -> Unit) {
    override fun invoke(dialog: DialogInterface, btnId: Int) {
        onConfirm(dialog, btnId)
    }

    fun onConfirm(dialog: DialogInterface, btnId: Int) {
        callback.onDismiss()
        dialog.dismiss()
    }
}
