/*
 * Shared, stateless dialog button handler whose invoke only dismisses the dialog and ignores the
 * button index.
 */
package ir.welveto.app.app.address

import android.content.DialogInterface

object DismissClickListener : Function2<DialogInterface, Int, Unit>
{
	
	override fun invoke(dialog : DialogInterface, i : Int)
	{
		dismissDialog(dialog, i)
	}
	
	fun dismissDialog(dialog : DialogInterface, i : Int)
	{
		dialog.dismiss()
	}
}
