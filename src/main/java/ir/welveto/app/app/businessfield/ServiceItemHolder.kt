/*
 * Binds one selectable service row: the name, a radio or checkbox glyph for the current mode and
 * state, the divider's visibility and a tap callback. The caller supplies the selection state, and
 * the holder only renders it.
 */
package ir.welveto.app.app.businessfield

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyBoldTextView
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.models.JService
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible

internal class ServiceItemHolder(
    private val rootView: View
) : RecyclerView.ViewHolder(rootView) {

    private val context: Context = rootView.context
    fun bind(service: JService, isRadio: Boolean, isChecked: Boolean, showDivider: Boolean, onTap: () -> Unit) {

        rootView.findViewById<MyBoldTextView>(ResourceIds.service_name_text).text = service.name
        // isRadio picks the glyph family and isChecked picks full or empty. For example, radio
        // mode with isChecked=false shows icon_radio_button_empty.
        if (isRadio) {
            rootView.findViewById<MyIconTextView>(ResourceIds.service_check_box_icon).text =
                context.getString(if (isChecked) R.string.icon_radio_button_full else R.string.icon_radio_button_empty)
        } else {
            rootView.findViewById<MyIconTextView>(ResourceIds.service_check_box_icon).text =
                context.getString(if (isChecked) R.string.icon_check_box_full else R.string.icon_check_box_empty)
        }

        // Both branches set visibility because holders are recycled, and a row would otherwise
        // keep the divider state of a previous item.
        if (showDivider)
            rootView.findViewById<View>(ResourceIds.divider_line).makeVisible()
        else
            rootView.findViewById<View>(ResourceIds.divider_line).gone()

        // The listener is replaced on every bind, so a tap always calls the onTap of the item
        // bound last.
        rootView.findViewById<LinearLayout>(ResourceIds.searched_service_item_container).setOnClickListener {
            onTap()
        }
    }

}
