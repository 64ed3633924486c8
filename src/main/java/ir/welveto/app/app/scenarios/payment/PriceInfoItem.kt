/*
 * Renders a list of order price lines into a single recycler row. bindView clears the container
 * and then adds one inflated title/value view per JOrderInfoItem, in list order, each built by
 * createPriceView. An empty list leaves the container empty.
 */
package ir.welveto.app.app.scenarios.payment

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.payment.JOrderInfoItem
import ir.welveto.app.util.addCurrency

class PriceInfoItem(data: List<JOrderInfoItem>) : DataItem<List<JOrderInfoItem>>(data) {


    @SuppressLint("InflateParams")
    private fun createPriceView(item: JOrderInfoItem, context: Context): View {

        // With a null parent, the root's layout attributes from XML are not applied, so addView
        // gives each line default LinearLayout params.
        val root =
            LayoutInflater.from(context).inflate(R.layout.item_buy_price, null, false)
        root.findViewById<MyTextView>(R.id.tv_price_title).text = item.title
        root.findViewById<MyTextView>(R.id.tv_price).text = item.value.toString().addCurrency(context)

        return root
    }

    override val layoutRes: Int = R.layout.item_price_info
    override val type: Int = R.id.item_price_info

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        // The holder may be reused, so old lines are removed first; without this, lines would
        // duplicate on every rebind.
        holder.itemView.findViewById<LinearLayout>(R.id.cvg_payment_price).removeAllViews()
        data.forEach {
            holder.itemView.findViewById<LinearLayout>(R.id.cvg_payment_price)
                .addView(createPriceView(it, holder.context))
        }
    }
}
