/*
 * A stateless dialog button handler that only dismisses the dialog, whichever button was pressed.
 */
package ir.welveto.app.app.createpost

import android.content.DialogInterface

object CloseClickListener : ((DialogInterface, Int) -> Unit) {
    override fun invoke(dialog: DialogInterface, btnId: Int) {
        onClose(dialog, btnId)
    }

    fun onClose(dialog: DialogInterface, btnId: Int) {
        dialog.dismiss()
    }
}
