/*
 * Shows a cancelable themed warning dialog saying location services are off. Accepting opens the
 * system location settings and then dismisses the dialog. Cancelling only dismisses it.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.content.ContextCompat
import ir.welveto.app.R
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.getDynamicString

class LocationDialogs {
    companion object {
        fun show(context: Context) {
            // The builder is set up step by step and only then created. If create() returns null,
            // nothing is shown.
            val builder = ThemedDialog.Builder(context)
            builder.setIcon(
                Icon(
                    getDynamicString(context, R.string.icon_warning),
                    context.let {
                        ContextCompat.getColor(it, R.color.background_orange)
                    })
            )
            builder.setTitle(getDynamicString(context, R.string.location_service_error_dialog_title))
            builder.setMessageText(getDynamicString(context, R.string.location_service_error_dialog_message))
            builder.setPositiveButton(getDynamicString(context, R.string.act_accept)) { dialog, _ ->
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                dialog.dismiss()
            }
            builder.setNegativeButton(getDynamicString(context, R.string.act_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            builder.setCancelable(true)
            builder.create()?.show()
        }
    }
}
