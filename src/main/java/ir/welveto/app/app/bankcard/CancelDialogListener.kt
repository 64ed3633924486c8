/*
 * Dialog button handler that only dismisses the dialog it belongs to.
 */
package ir.welveto.app.app.bankcard

import android.content.DialogInterface

object CancelDialogListener : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
