/*
 * Implements the list's removal callback by asking for confirmation first. removeAddress opens a
 * themed dialog, and only its red delete button calls deleteAddress on the view model, whose
 * result the list fragment observes. Cancel dismisses the dialog through DismissClickListener. The
 * application context captured at construction is used for every string lookup.
 */
package ir.welveto.app.app.address

import android.content.Context
import androidx.fragment.app.Fragment
import ir.welveto.app.R
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.getDynamicString
import org.koin.core.KoinComponent

class AddressRemover(private val fragment: Fragment,  val addressViewModel: AddressViewModel) : AddressRemoveListener, KoinComponent {


    private val context : Context


    init {

        // Requires fragment.activity to be non-null at construction; the !! throws otherwise.
        context = fragment.activity?.applicationContext!!

    }

    override fun removeAddress(addressId: String) {

        showDeleteDialog(addressId= addressId)

    }

    fun showDeleteDialog(addressId: String) {
        // If the fragment has no activity when called, no dialog is shown and nothing is deleted.
        fragment.activity?.let {
            val dlgBuilder = ThemedDialog.Builder(it)
            val icon = getDynamicString(context, R.string.icon_delete)
            val color = androidx.core.content.ContextCompat.getColor(it.applicationContext, R.color.background_orange_dark)
            dlgBuilder.setIcon(Icon(icon, color))
            dlgBuilder.setTitle(getDynamicString(context, R.string.address_msg_remove_dialog_title))
            dlgBuilder.setMessageText(getDynamicString(context, R.string.address_msg_remove_dialog_message))
            dlgBuilder.setNegativeButton(getDynamicString(context, R.string.act_cancel), DismissClickListener)

            // The deletion is requested before the dialog is dismissed, and the dialog does not
            // wait for the result.
            dlgBuilder.setPositiveButton(getDynamicString(context, R.string.act_delete), ThemedDialog.ButtonStyle.RED) { sender, _ ->
                addressViewModel.deleteAddress(addressId)
                sender.dismiss()
            }
            dlgBuilder.setCancelable(true)
            // If create returns null, nothing is shown.
            dlgBuilder.create()?.show()
        }
    }




}
