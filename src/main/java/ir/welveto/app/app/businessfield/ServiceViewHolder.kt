/*
 * Binds one service row: its name, a selection icon, and a click handler supplied by the caller.
 * Rows with children show an arrow in place of the icon.
 */
package ir.welveto.app.app.businessfield

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.models.JService

class ServiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val context = view.context

    /**
     * hasSelection picks radio-button icons over check-box icons, and isItemSelected picks the
     * filled or empty form.
     */
    fun bind(service: JService, hasSelection: Boolean, isItemSelected: Boolean, onItemClicked:  () -> (Unit)) {
        // display the name
        itemView.findViewById<MyLightTextView>(ResourceIds.name_text)
            .text = service.name

        // check box/radio button
        if (hasSelection) // radio button
        itemView.findViewById<MyIconTextView>(ResourceIds.check_box_icon).text =
            context.getString( if (isItemSelected) R.string.icon_radio_button_full else R.string.icon_radio_button_empty)
        else // check box
            itemView.findViewById<MyIconTextView>(ResourceIds.check_box_icon).text =
            context.getString( if (isItemSelected) R.string.icon_check_box_full else R.string.icon_check_box_empty)
        // The whole item container handles the click, so tapping anywhere on the row runs
        // onItemClicked.
        itemView.findViewById<LinearLayout>(ResourceIds.business_field_item_container).setOnClickListener {
            onItemClicked()
        }

        // check box for items without children, arrow icon for items with children
        itemView.findViewById<MyIconTextView>(ResourceIds.check_box_icon).visibility =
            if (service.hasChild) View.GONE else View.VISIBLE
        // For a service with children, the selection icon set above stays hidden and only the
        // arrow shows.
        itemView.findViewById<MyIconTextView>(ResourceIds.arrow_icon).visibility =
            if (service.hasChild) View.VISIBLE else View.GONE
    }
}
