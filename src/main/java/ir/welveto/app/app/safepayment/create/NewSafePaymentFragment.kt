/*
 * Collects a safe-payment request (product name, price, description, shipping type and shipping
 * time) and, once the form passes its checks, pushes a preview screen built from those values.
 * resetShowcase reads the dialog id from the arguments, asks the view model to prepare, and
 * observes the result. On success the type spinner is filled, and the time spinner shows only its
 * placeholder until a type is picked. Choices and price bounds live on SafePaymentViewModel, where
 * the submit button reads them. Picking a new type clears the chosen time and rebuilds the time
 * spinner for that type.
 */
package ir.welveto.app.app.safepayment.create

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.safepayment.PreviewSafePaymentFragment
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.helpers.ValidationType
import ir.welveto.app.helpers.recycler.SpinnerAdapter
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.helpers.validateText
import ir.welveto.app.models.JShipmentType
import ir.welveto.app.models.JSpinnerItem
import ir.welveto.app.models.body.BShipmentData
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_new_safe_payment.*

class NewSafePaymentFragment : BaseFragment() {


    // Scoped to this fragment through ViewModelProviders.of(this), so the selections kept on it
    // outlive a view rebuild of this fragment.
    private val viewModel : SafePaymentViewModel by lazy {
        ViewModelProviders.of(this).get(SafePaymentViewModel::class.java)
    }

    override fun getScreenNameRes() = R.string.screen_new_safe_payment
    override fun getTitleRes() = R.string.title_new_safe_payment
    override fun getLayoutId() = R.layout.fragment_new_safe_payment

    override fun getStatusBarColor() = ContextCompat.getColor(context!!, R.color.background_blue)

    override fun resetShowcase() {
        super.resetShowcase()
        // Throws if the fragment was built without newInstance, because then no dialog id argument
        // exists.
        viewModel.dialogId = arguments?.getString(BUNDLE_KEY_DIALOG_ID)!!
        viewModel.requestPrepare(viewModel.dialogId)
        // prepareResult is LiveData, so the latest value is still delivered even if the request
        // finished before this observer was attached.
        observePrepareResult()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        simple_nav_bar_layout_container.setBackgroundColor(ContextCompat.getColor(context!!, R.color.background_blue))

        underLine_shipping_time.setBackgroundColor(getColor(this, R.color.line_grayLight_grayDark))
        underLine_shipping_type.setBackgroundColor(getColor(this, R.color.line_grayLight_grayDark))

        et_product_price.editText.inputType = InputType.TYPE_CLASS_NUMBER
        et_product_price.doSeparateDigitWithComma = true

        // The two !! on the selections hold because isFormValid returns false while either one is
        // null.
        btn_safe_payment.setOnClickListener {
            if (isFormValid()) {
                push(
                    PreviewSafePaymentFragment.newInstance(
                        BShipmentData(
                            dialogId = viewModel.dialogId,
                            title = et_product_name.text,
                            descript = et_product_description.text,
                            price = et_product_price.text,
                            shippmentType = viewModel.selectedShippingType!!,
                            shippmentTime = viewModel.selectedShippingTime!!,
                            ruleDescription = viewModel.description
                        )
                    )
                )
            }
        }
    }

    // Rebuilds the time spinner: position 0 is a placeholder with id "-1", then one entry per time
    // whose id is its value as a string. data is null before a type is picked. In that case only
    // the placeholder is listed, and tapping the container shows the shipping-type error instead
    // of opening the dropdown.
    private fun populateShippingTimes(data : List<JShipmentType.ShipmentTypeTimes>?, placeHolder : String, description: String) {
        val items: MutableList<JSpinnerItem> = mutableListOf()
        items.add(JSpinnerItem("-1", placeHolder))
        data?.let {
            items.addAll(it.map {
                JSpinnerItem(
                    it.value.toString(),
                    it.name
                )
            })
        }

        // Kept on the view model as well because the submit button sends it as ruleDescription.
        viewModel.description = description
        tv_description_safe_payment.text = description

        val arrayAdapter = SpinnerAdapter(context!!, R.layout.item_spinner, items)
        arrayAdapter.setDropDownViewResource(R.layout.item_spinner)
        sp_shipping_time.adapter = arrayAdapter

        cvg_shipping_time.setOnClickListener {
            if (data != null) {
                sp_shipping_time.performClick()
            }
            else {
                showToast(getLocalizedString(R.string.new_safe_payment_err_shipping_type))
            }
        }

        // the first callback comes from setting the adapter, not from the user
        var count = 0
        sp_shipping_time.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The counter is local to this call, so each rebuild skips exactly one callback:
                // the first call sees 0 and does nothing, and later calls see 1, 2 and so on.
                if (count++ > 0) {
                    // The placeholder's id "-1" matches no time unless some time's value is -1, so
                    // picking it clears the selection.
                    val selectedTime =
                        data?.firstOrNull { items[position].id == it.value.toString() }
                    if (selectedTime != null) {
                        viewModel.selectedShippingTime =
                            selectedTime.value to selectedTime.name
                    } else {
                        viewModel.selectedShippingTime = null
                    }

                    if (data == null) {
                        showToast(getLocalizedString(R.string.new_safe_payment_err_shipping_type))
                    }
                }
            }
        }
    }

    // Items are offset by one from data because of the placeholder, so for position > 0,
    // items[position] pairs with data[position - 1]. Lookups match on the id string rather than
    // the index, which lets the placeholder fall through to no match.
    private fun populateShippingTypes(data : List<JShipmentType>) {
        val items: MutableList<JSpinnerItem> = mutableListOf()
        val placeholder = getLocalizedString(R.string.new_safe_payment_hint_shipment_type)
        items.add(JSpinnerItem("-1", placeholder))
        items.addAll(data.map { JSpinnerItem(it.value.toString(), it.name) })
        val arrayAdapter = SpinnerAdapter(context!!, R.layout.item_spinner, items)
        arrayAdapter.setDropDownViewResource(R.layout.item_spinner)
        sp_shipping_type.adapter = arrayAdapter

        cvg_shipping_type.setOnClickListener {
            sp_shipping_type.performClick()
        }

        // the first callback comes from setting the adapter, not from the user
        var count = 0
        sp_shipping_type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (count++ > 0) {
                    viewModel.selectedShippingType = data.firstOrNull {
                        items[position].id == it.value.toString()
                    }?.run { this.value to this.name }
                    // Cleared so that a time picked under the previous type can't be submitted
                    // with the new one.
                    viewModel.selectedShippingTime = null
                    // When no type matches, as with the placeholder, the time spinner is reset
                    // empty with the first type's placeholder and description. That branch needs
                    // data to hold at least one type.
                    data.toList().firstOrNull {
                        items[position].id == it.value.toString()
                    }?.run {
                        populateShippingTimes(this.times, this.placeholder, this.description)
                    } ?: run {
                        populateShippingTimes(null, data[0].placeholder, data[0].description)
                    }
                }
            }
        }
    }

    // Loading shows the progress overlay and Error only hides it. Success stores the price bounds
    // as strings, using "" when missing, and fills both spinners.
    private fun observePrepareResult() {
        viewModel.prepareResult?.observe(
            this,
            Observer { p ->
                when (p) {
                    is ApiResult.Loading -> transparent_progress_layout_container.makeVisible()

                    is ApiResult.Success -> {
                        transparent_progress_layout_container.gone()
                        viewModel.maxPrice = p.response.result?.maxPrice ?: ""
                        viewModel.minPrice = p.response.result?.minPrice ?: ""
                        // Needs result and shippingTypes to be non-null and the list to be
                        // non-empty, because [0] is read right after.
                        populateShippingTypes(p.response.result?.shippingTypes!!)
                        populateShippingTimes(null,
                            p.response.result?.shippingTypes!![0].placeholder, p.response.result?.shippingTypes!![0].description)
                    }

                    is ApiResult.Error -> transparent_progress_layout_container.gone()
                    else -> {}
                }
            })
    }

    // Checks run in order and stop at the first failure, so only one problem is flagged per tap.
    // The price range applies only when both bounds parse as Int. For example, min "1000" and max
    // "50000" give 1000 to 50000, while an empty max gives null and the price gets no range check.
    private fun isFormValid() : Boolean {
        if (!validateField(et_product_name, length = 3)) return false
        if (!validateField(
                et_product_price,
                numberRange = viewModel.minPrice.toIntOrNull()?.let { min ->
                    viewModel.maxPrice.toIntOrNull()?.let { max -> min to max }
                }
            )
        ) return false
        if (!validateField(et_product_description, length = 3)) return false

        if (viewModel.selectedShippingType == null) {
            // The underline is turned red here but is not reset to gray anywhere in this class.
            underLine_shipping_type.setBackgroundColor(
                getColor(
                    this,
                    R.color.background_red
                )
            )

            showToast(getLocalizedString(R.string.new_safe_payment_err_shipping_type))

            return false
        }

        if (viewModel.selectedShippingTime == null) {
            underLine_shipping_time.setBackgroundColor(
                getColor(
                    this,
                    R.color.background_red
                )
            )

            showToast(getLocalizedString(R.string.new_safe_payment_err_shipping_time))
            return false
        }

        return true
    }

    // Validates the trimmed text. On failure, focus moves to the field and its error shows unless
    // needError is false. On success, any earlier error is hidden.
    private fun validateField(
        editText: MyEditTextWithError,
        numberRange: Pair<Int, Int>? = null,
        length: Int? = null,
        type: ValidationType? = null,
        needError : Boolean = true
    ): Boolean {
        return if (!editText.trim.validateText(length, numberRange, null, type)) {
            editText.requestFocus()
            editText.setErrorVisibility(needError)
            false
        } else {
            editText.setErrorVisibility(false)
            true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val BUNDLE_KEY_DIALOG_ID = "key_bundle_dialog_id"
        /**
         * Stores the dialog id under the key that resetShowcase later reads back with !!.
         */
        fun newInstance(dialogId: String): NewSafePaymentFragment {
            val fragment = NewSafePaymentFragment()
            val arguments = Bundle()
            arguments.putString(BUNDLE_KEY_DIALOG_ID, dialogId)
            fragment.arguments = arguments
            return fragment
        }
    }
}
