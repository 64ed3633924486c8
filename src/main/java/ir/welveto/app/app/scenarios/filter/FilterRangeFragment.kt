/*
 * Shows two number fields for the lower and upper ends of one filter's range and reports the
 * chosen range to the target fragment. newInstance stores the filter and an optional earlier range
 * in the arguments bundle, and getFilter and getRangeValue read them back on each call. initViews
 * builds the field hints from the filter's bounds and unit, fills in earlier values, and routes
 * both the submit button and the second field's Done action to submitRange. submitRange checks
 * both fields against the filter's bounds and passes an ordered pair, or null, to the listener.
 */
package ir.welveto.app.app.scenarios.filter

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.helpers.validateField
import ir.welveto.app.models.JFilter
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.hideSoftInput

class FilterRangeFragment : BaseFragment() {
    companion object Factory {
        /**
         * kotlin.Pair is Serializable, so the range can go into the bundle with putSerializable; a
         * null range is stored as null.
         */
        fun newInstance(filter: JFilter, range: Pair<Long?, Long?>?) = FilterRangeFragment().apply {
            arguments = Bundle().apply {
                putSerializable("bundle_key_range", range)
                putParcelable("bundle_key_filter", filter)
            }

        }
    }

    override fun getScreenNameRes(): Int = R.string.screen_filter_range
    override fun getLayoutId(): Int = R.layout.fragment_filter_range

    private lateinit var listener: FilterSubmitListener

    /**
     * Both non-null assertions throw when arguments or the filter entry are missing, so a working
     * instance needs the bundle that newInstance builds.
     */
    fun getFilter(): JFilter {
        return arguments!!.getParcelable("bundle_key_filter")!!
    }

    fun getRangeValue(): Pair<Long?, Long?>? {
        return arguments?.getSerializable("bundle_key_range") as Pair<Long?, Long?>?
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {

        setTitles(getFilter().name!!)

        val rangeOne = requireView().findViewById<MyEditTextWithError>(ResourceIds.et_range_one)
        val rangeTwo = requireView().findViewById<MyEditTextWithError>(ResourceIds.et_range_two)
        rangeOne.doSeparateDigitWithComma = true
        rangeTwo.doSeparateDigitWithComma = true

        // The target must implement FilterSubmitListener, because submitRange reads listener
        // without checking it.
        if (targetFragment is FilterSubmitListener) {
            listener = targetFragment as FilterSubmitListener
        }
        // With minValue 100 and unit "m" the hint is the "from" text, then 100, then m. With no
        // minValue but unit "m" it is the "from" text and (m). With neither it is empty. hintMax
        // follows the same rules with maxValue.
        val hintMin =
            if (getFilter().minValue != null) "${context?.let {
                getDynamicString(it, R.string.filter_msg_range_from)
            }} ${getFilter().minValue!!} ${getFilter().unit ?: ""}"
            else if (getFilter().unit.isNullOrBlank()) "" else "${context?.let {
                getDynamicString(it, R.string.filter_msg_range_from)
            }} (${getFilter().unit})"

        rangeOne.setHintText(getFilter().name.plus(" ").plus(hintMin))
        val hintMax =
            if (getFilter().maxValue != null) "${context?.let {
                getDynamicString(it, R.string.filter_msg_range_to)
            }} ${getFilter().maxValue!!} ${getFilter().unit ?: ""}"
            else if (getFilter().unit.isNullOrBlank()) "" else "${context?.let {
                getDynamicString(it, R.string.filter_msg_range_to)
            }} (${getFilter().unit})"

        rangeTwo.setHintText(getFilter().name!!.plus(" ").plus(hintMax))




        // Only the non-null ends of the saved range are written, so with a half-open range the
        // other field still shows its hint.
        getRangeValue()?.let {
            it.first?.let { min ->
                rangeOne.setText(min.toString())
            }
            it.second?.let { max ->

                rangeTwo.setText(max.toString())
            }
        }

        val submit = requireView().findViewById<MyMaterialButton>(ResourceIds.btn_range_submit)
        // Both ways of submitting, the button and the IME Done action, end in submitRange.
        submit.setOnClickListener { submitRange(it) }
        rangeTwo.setImeAction(EditorInfo.IME_ACTION_DONE)
        rangeTwo.setImeActionListener { submitRange(it!!) }
    }

    /**
     * Hides the keyboard first. It then goes on only when validateField returns true for the first
     * field and then for the second, both checked against the filter's own min and max. If either
     * check fails, the listener is not called.
     */
    private fun submitRange(it: View) {
        view?.let {
            it.hideSoftInput()
        }
        val allowRangeValues = Pair<Long?, Long?>(getFilter().minValue, getFilter().maxValue)
        val rangeOne = requireView().findViewById<MyEditTextWithError>(ResourceIds.et_range_one)
        if (rangeOne.validateField(range = allowRangeValues)) {
            val rangeTwo = requireView().findViewById<MyEditTextWithError>(ResourceIds.et_range_two)
            if (rangeTwo.validateField(range = allowRangeValues)) {
                // An empty field becomes null, which means that end of the range is open.
                val firstValue = if (rangeOne.text.isEmpty()) null else rangeOne.text.toString().toLong()
                val secondValue = if (rangeTwo.text.isEmpty()) null else rangeTwo.text.toString().toLong()

                listener.onRangeSelected(
                    when {
                        // When both fields are empty the listener gets null instead of a pair,
                        // meaning no range is set.
                        firstValue == null && secondValue == null -> null
                        firstValue == null -> Pair<Long?, Long?>(null, secondValue)
                        secondValue == null -> Pair<Long?, Long?>(firstValue, null)
                        // Reversed input is put in order: 500 in the first field and 200 in the
                        // second gives the pair (200, 500).
                        firstValue > secondValue -> {

                            Pair<Long?, Long?>(secondValue, firstValue)
                        }
                        else -> {
                            Pair<Long?, Long?>(firstValue, secondValue)
                        }
                    })
            }
        }
    }
}
