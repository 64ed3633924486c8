/*
 * Shows a session as a list header row. It fills device text and last-update time like
 * ActiveSessionItem, but has no remove button or isRemoving state.
 */
package ir.welveto.app.app.session

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyBoldTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JActiveSession

class SessionHeaderItem(data: JActiveSession) : DataItem<JActiveSession>(data) {
    override val type = R.id.item_active_session_header
    override val layoutRes = R.layout.item_list_session_header

    /**
     * Uses the same id-hash identifier as ActiveSessionItem, so a header and a row for one session
     * share an identifier while their type values differ.
     */
    init {
        identifier = data.id.hashCode().toLong()
    }

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.itemView.findViewById<MyBoldTextView>(ResourceIds.tv_deviceInfo).text = "Shoplet ${data.platformName} ${data.os_version}"
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_deviceName).text = data.deviceName
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_sessionTime).text =
                DateHelper.toDynamicCalendarDate(data.updatedAt, holder.context).toDateString() + " - " + DateHelper.formatTime(data.updatedAt)
    }
}
