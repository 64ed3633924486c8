/*
 * A discount-code row in the payment list. Each bind wires the submit and cancel buttons, and both
 * build a request body from CheckoutViewModel and send it to PaymentViewModel.previewPayment. The
 * inquiry result passed in at construction then sets the field, the buttons and the progress bar.
 * Loading locks everything and shows progress. A success toggles the controls on discountInfo, and
 * an error toggles them on the checkout orderCode. A null inquiry leaves the views as the layout
 * or a previous bind left them.
 */
package ir.welveto.app.app.scenarios.payment

import android.annotation.SuppressLint
import android.widget.EditText
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyEditText
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyProgressBar
import ir.welveto.app.app.buy.CheckoutViewModel
import ir.welveto.app.app.buy.PaymentViewModel
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResBasketInquiry
import ir.welveto.app.util.disable
import ir.welveto.app.util.gone
import ir.welveto.app.util.invisible
import ir.welveto.app.util.makeVisible

class DiscountItem(
    private val viewModel: PaymentViewModel,
    private val buyViewModel: CheckoutViewModel,
    private val inquiry: ApiResult<JResBasketInquiry>? = null,
    data: String = ""
) : DataItem<String>(data) {

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_submit_discount)
            .setOnClickListener {
                // Empty or whitespace-only input sends no request.
                if (!holder.itemView.findViewById<MyEditText>(ResourceIds.et_discount).text.isNullOrBlank()) {
                    // The body is rebuilt from the current checkout state on each click, so
                    // basketId, identityInfo and selectedAddressId must be set by then or the
                    // builder throws.
                    val pay = buyViewModel.buildPayWithoutOnline()
                    // The typed text replaces the checkout discountCode exactly as entered,
                    // surrounding spaces included.
                    pay.discountCode =
                        holder.itemView.findViewById<MyEditText>(ResourceIds.et_discount).text.toString()
                    viewModel.previewPayment(pay)
                }
            }

        holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_cancel_discount)
            .setOnClickListener {

                // No code is overridden here, so the body carries whatever discountCode the
                // checkout view model holds.
                val pay = buyViewModel.buildPayWithoutOnline()
                viewModel.previewPayment(pay)
            }

        // The listeners are already attached before this return, so the buttons work even when no
        // inquiry state was supplied.
        if (inquiry == null) {
            return
        }

        // Status of request inquiry
        when (inquiry) {
            is ApiResult.Loading -> {
                // Loading
                holder.itemView.findViewById<MyEditText>(ResourceIds.et_discount).disable()
                // The buttons are made invisible rather than gone during loading, so they keep
                // their space while the progress bar shows.
                holder.itemView.findViewById<MyProgressBar>(ResourceIds.pb_discount).makeVisible()
                holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_submit_discount)
                    .invisible()
                holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_cancel_discount)
                    .invisible()
            }
            is ApiResult.Success -> {
                // Success
                val result = inquiry.response.result
                // A non-null discountInfo locks the field and shows only cancel. A null
                // discountInfo, or a null result, unlocks the field and shows only submit.
                holder.itemView.findViewById<EditText>(ResourceIds.et_discount).isEnabled =
                    result?.discountInfo == null
                if (result?.discountInfo == null) {
                    holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_submit_discount)
                        .makeVisible()
                    holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_cancel_discount)
                        .gone()
                } else {
                    holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_submit_discount)
                        .gone()
                    holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_cancel_discount)
                        .makeVisible()
                }
                // The progress bar is hidden in both branches once a response arrives.
                holder.itemView.findViewById<MyProgressBar>(ResourceIds.pb_discount).gone()
            }
            is ApiResult.Error -> {
                // Error
                holder.itemView.findViewById<EditText>(ResourceIds.et_discount).isEnabled =
                    buyViewModel.orderCode == null
                // With a null orderCode, the field stays editable and submit is shown. Once an
                // order code is set, the field is locked and only cancel is shown.
                if (buyViewModel.orderCode == null) {
                    holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_submit_discount)
                        .makeVisible()
                    holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_cancel_discount)
                        .gone()
                } else {
                    holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_submit_discount)
                        .gone()
                    holder.itemView.findViewById<MyMaterialButton>(ResourceIds.btn_cancel_discount)
                        .makeVisible()
                }
                holder.itemView.findViewById<MyProgressBar>(ResourceIds.pb_discount).gone()
            }
        }
    }

    override val layoutRes: Int = R.layout.item_discount_payment
    override val type: Int = R.id.item_discount_payment

}
