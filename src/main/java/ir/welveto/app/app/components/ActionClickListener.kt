/*
 * Click handler that passes its JAction to a FragmentActionHandler built on the popup, then
 * dismisses the popup.
 */
package ir.welveto.app.app.components

import android.view.View
import ir.welveto.app.app.base.FragmentActionHandler
import ir.welveto.app.models.JAction

class ActionClickListener(val action: JAction, val fragment: PopupDialogFragment
) : (View) -> Unit {
    override fun invoke(it: View) {
        FragmentActionHandler(fragment).handleAction(action)
        fragment.dismiss()
    }
}
