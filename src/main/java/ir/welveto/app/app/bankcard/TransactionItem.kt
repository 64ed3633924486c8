/*
 * Binds one JTransaction into a row of the transaction list, showing its cause, its unsigned
 * amount with currency, and a label made of the time followed by the month name. The amount's sign
 * survives only as the text color.
 */
package ir.welveto.app.app.bankcard

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.user.JTransaction
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.getColor
import kotlinx.android.synthetic.main.item_list_transaction.view.*
import kotlin.math.abs

class TransactionItem(data: JTransaction) : DataItem<JTransaction>(data) {

    override val type: Int = R.id.item_transaction

    override val layoutRes: Int = R.layout.item_list_transaction

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        holder.itemView.tv_cause_value.text = data.cause
        // abs drops the sign, so -5000 and 5000 produce the same text, and the color set below
        // carries the direction.
        holder.itemView.tv_amount_value.text = abs(data.amount).toString().addCurrency(holder.context)
        // Only amounts above zero are green; zero takes the else branch and is shown red like a
        // debit.
        if (data.amount > 0) {
            holder.itemView.tv_amount_value.setTextColor(getColor(holder.context, R.color.text_green))
        } else {
            holder.itemView.tv_amount_value.setTextColor(getColor(holder.context, R.color.text_red))
        }
        val date = DateHelper.toDynamicCalendarDate(data.createdAt, holder.context)
        // DateHelper supplies the time and the month name separately, and they are joined with one
        // space.
        holder.itemView.tv_date_value.text = "${DateHelper.formatTime(data.createdAt)} ${date.monthName}"

        holder.itemView.apply {
            // The same alignment call is made on all three fields after their text is set.
            tv_cause_value.postTextAlignment(true)
            tv_amount_value.postTextAlignment(true)
            tv_date_value.postTextAlignment(true)
        }
    }
}
