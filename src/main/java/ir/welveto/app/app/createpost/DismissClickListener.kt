/*
 * A singleton dialog button handler that dismisses the dialog and ignores the button id, the same
 * as CloseClickListener.
 */
package ir.welveto.app.app.createpost

import android.content.DialogInterface

object DismissClickListener :
    ((DialogInterface, Int) -> Unit) {
    override fun invoke(dialog: DialogInterface, btnId: Int) {
        onDismiss(dialog, btnId)
    }

    fun onDismiss(dialog: DialogInterface, btnId: Int) {
        dialog.dismiss()
    }
}
