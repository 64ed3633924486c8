/*
 * Represents one saved bank card as a FastAdapter row that shows the bank logo, the card number
 * and a remove control. Tapping remove hands the card id, the tapped view and the row's progress
 * bar to the removeBankCard callback, which the owning list uses to confirm and start the
 * deletion. The removing flag picks which of the two controls bindView shows, so setting it and
 * binding the row again switches between the remove icon and the progress bar.
 */
package ir.welveto.app.app.bankcard

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyProgressBar
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.payment.JBankCard
import ir.welveto.app.util.formatEachBySeparator
import ir.welveto.app.util.gone
import ir.welveto.app.util.invisible
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl

class BankCardAdapterItem(data: JBankCard, var removeBankCard: (cardId: String, removingView: View, progressView: View) -> Unit, var removing: Boolean = false) : DataItem<JBankCard>(
        data) {
    init {
        // item identifier is derived from the card id
        identifier = data.id.hashCode().toLong()
    }

    override val layoutRes: Int get() {
        return layoutResId
    }

    override val type: Int get() {
        return viewType
    }

    private val layoutResId = R.layout.item_list_bank_card

    private val viewType = R.id.item_transaction


    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        // Without a bank logo no image request is made for this row.
        data.bankLogo?.apply {
            ImageLoader.buildRequest(
                    holder.context,
                    url = hash?.toMediaUrl(),
                    hash = "",
                    errorDrawable = R.drawable.img_bg_ph
            ).into(holder.itemView.findViewById<ImageView>(ResourceIds.image))
        }
        // The number is shown with group size 4 and separator "-"; the add form strips '-' again
        // before it validates.
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_card_number).text = data.cardNumber.formatEachBySeparator(4, "-")

        holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_remove).setOnClickListener {
            removeBankCard.invoke(data.id, it, holder.itemView.findViewById<MyProgressBar>(ResourceIds.pb_remove))
        }
        if (removing) {
            holder.itemView.findViewById<MyProgressBar>(ResourceIds.pb_remove).makeVisible()
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_remove).invisible()
        } else {
            holder.itemView.findViewById<MyProgressBar>(ResourceIds.pb_remove).gone()
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_remove).makeVisible()
        }
    }
}
