/*
 * Shows one active login session in a list, with a remove button. The isRemoving flag decides in
 * bindView whether the button is enabled or shows a loading animation. Device text and last-update
 * time are filled the same way as in SessionHeaderItem.
 */
package ir.welveto.app.app.session

import android.annotation.SuppressLint
import com.airbnb.lottie.LottieAnimationView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyBoldTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JActiveSession
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible

/**
 * isRemoving is mutable, so the owner can flip it and rebind the row without building a new item.
 */
class ActiveSessionItem(data: JActiveSession, var isRemoving: Boolean = false) : DataItem<JActiveSession>(data) {
    override val type = R.id.item_active_session
    override val layoutRes = R.layout.item_list_session

    /**
     * The identifier is derived from the session id, so items built for the same session get the
     * same identifier.
     */
    init {
        identifier = data.id.hashCode().toLong()
    }


    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        // While a removal is pending, the button is disabled and the animation replaces the
        // label. Both branches set all three views so a recycled holder never keeps
        // the other row's state.
        if (isRemoving) {
            holder.itemView.findViewById<RoundRectView>(ResourceIds.btn_sessionRemove).isEnabled = false
            holder.itemView.findViewById<MyLightTextView>(ResourceIds.tv_sessionRemove).gone()
            holder.itemView.findViewById<LottieAnimationView>(ResourceIds.pb_sessionRemove).makeVisible()
        } else {
            holder.itemView.findViewById<RoundRectView>(ResourceIds.btn_sessionRemove).isEnabled = true
            holder.itemView.findViewById<MyLightTextView>(ResourceIds.tv_sessionRemove).makeVisible()
            holder.itemView.findViewById<LottieAnimationView>(ResourceIds.pb_sessionRemove).gone()
        }
        holder.itemView.findViewById<MyBoldTextView>(ResourceIds.tv_deviceInfo).text = "Shoplet ${data.platformName} ${data.os_version}"
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_deviceName).text = data.deviceName
        // Joins the date from toDynamicCalendarDate and the time from formatTime, both taken from
        // updatedAt, with " - ".
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_sessionTime).text =
                DateHelper.toDynamicCalendarDate(data.updatedAt, holder.context).toDateString() + " - " + DateHelper.formatTime(data.updatedAt)
    }
}
