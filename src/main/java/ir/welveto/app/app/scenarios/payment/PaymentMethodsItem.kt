/*
 * A list row that renders a list of payment methods as child views inside cvg_payment_methods.
 * Each bind clears the container and inflates one item_buy_payment_method view per method, in list
 * order. Each view gets a title, an optional subtitle and a click handler. A click reports the
 * method to the listener given through setListener, then switches that view's selection icon to
 * the filled radio icon in orange. Only the clicked view's icon is changed, and a later bind
 * rebuilds every method view from the layout.
 */
package ir.welveto.app.app.scenarios.payment

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.payment.JPaymentMethod
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.makeVisible

class PaymentMethodsItem(data: List<JPaymentMethod>) : DataItem<List<JPaymentMethod>>(data) {

    /**
     * Must be set through setListener before any method view is clicked, or the click throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var setOnMethodItemClick: OnPaymentMethodClickListener

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        // Clearing first keeps a re-bound row from stacking duplicates; binding three methods
        // twice would otherwise show six views.
        holder.itemView.findViewById<LinearLayout>(ResourceIds.cvg_payment_methods).removeAllViews()
        // An empty method list leaves the container empty.
        for (paymentMethod in data) {
            holder.itemView.findViewById<LinearLayout>(ResourceIds.cvg_payment_methods).addView(
                createMethodView(
                    paymentMethod,
                    holder.context
                )
            )
        }
    }

    @SuppressLint("InflateParams")
    private fun createMethodView(method: JPaymentMethod, context: Context): View {
        // Inflated with no parent, so addView attaches it using the container's default layout
        // params.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_buy_payment_method, null, false)
        view.findViewById<MyTextView>(ResourceIds.tv_title).text = method.title
        // The subtitle view is shown only for a non-blank subtitle; otherwise it keeps the
        // visibility set in the layout.
        if (!method.subtitle.isNullOrBlank()) {
            view.findViewById<MyLightTextView>(ResourceIds.tv_sub_title).makeVisible()
            view.findViewById<MyLightTextView>(ResourceIds.tv_sub_title).text = method.subtitle
        }
        view.findViewById<ConstraintLayout>(ResourceIds.cvg_payment_method_parent).setOnClickListener {
            // The listener runs before the icon update, so if it throws, the icon stays unchanged.
            setOnMethodItemClick.onMethodClick(method)
            view.findViewById<MyIconTextView>(ResourceIds.tv_ic_method_selection).text =
                getDynamicString(context, R.string.icon_radio_button_full)
            view.findViewById<MyIconTextView>(ResourceIds.tv_ic_method_selection)
                .setTextColor(ContextCompat.getColor(context, R.color.text_orange))
        }
        return view
    }

    fun setListener(setOnMethodItemClick: OnPaymentMethodClickListener) {
        this.setOnMethodItemClick = setOnMethodItemClick
    }

    override val layoutRes: Int = R.layout.item_payment_method
    override val type: Int = R.id.item_payment_method

    interface OnPaymentMethodClickListener {
        fun onMethodClick(paymentMethod: JPaymentMethod)
    }

}
