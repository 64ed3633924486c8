/*
 * A list row that shows orderer and receiver details for a JBusiness. Each bind fills four edit
 * fields: the business name goes into both the orderer and receiver name fields, and the stored
 * nationalCode and mobile go into the other two. The bound row view is kept in itemView; it is
 * null until the first bind.
 */
package ir.welveto.app.app.buy

import android.annotation.SuppressLint
import android.view.View
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JBusiness
import ir.welveto.app.util.fromMobileServerFormat

class ReceiverInfoItem(data: JBusiness) : DataItem<JBusiness>(data) {

    var nationalCode: String? = null
    var mobile: String? = null

    var itemView: View? = null
        private set

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        // Reassigned on every bind, so it always points to the view of the most recent holder,
        // which the list may recycle for another item.
        itemView = holder.itemView

        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_orderer_name)
            .setText(data.name.toString())
        // Writing an empty string when the value is null also clears text left in a recycled view.
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_national_code)
            .setText(nationalCode ?: "")
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_receiver_name)
            .setText(data.name.toString())
        // The mobile is converted with fromMobileServerFormat only when it is non-null; otherwise
        // the field is cleared.
        holder.itemView.findViewById<MyEditTextWithError>(ResourceIds.et_mobile)
            .setText(mobile?.fromMobileServerFormat() ?: "")
    }


    override val layoutRes: Int get() = R.layout.item_list_receiver_info

    override val type: Int get() = R.id.item_receiver_info
}
