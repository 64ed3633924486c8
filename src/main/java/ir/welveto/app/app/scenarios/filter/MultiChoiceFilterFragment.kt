/*
 * Lets the user tick several values of one multi-choice JFilter and returns the ticked set to the
 * fragment that opened it. newInstance parcels the filter into the arguments, and initViews reads
 * it back, fills the list with one toggle row per value and wires the submit button. Each row tap
 * flips its row and adds the value to, or removes it from, the filter's selectMultiChoice. Submit
 * hands a copy of that list to the target's onValuesSelected.
 */
package ir.welveto.app.app.scenarios.filter

import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.scenarios.filter.item.FilterSwitchItem
import ir.welveto.app.app.scenarios.filter.item.SectionDividerDecoration
import ir.welveto.app.models.JFilter
import ir.welveto.app.util.getColor

class MultiChoiceFilterFragment : BaseFragment() {

    private val itemAdapter = com.mikepenz.fastadapter.adapters.ItemAdapter<com.mikepenz.fastadapter.IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = com.mikepenz.fastadapter.FastAdapter.with(itemAdapter)

    private lateinit var listener: FilterSubmitListener

    private lateinit var filter: JFilter

    override fun getScreenNameRes(): Int =
        R.string.screen_filter_multi

    override fun getLayoutId(): Int {
        return R.layout.fragment_filter_multi
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        filter = arguments!!.getParcelable(BUNDLE_KEY_SWITCH)!!
        setTitles(filter.name!!)

        // Bottom padding equals the footer card's height as measured after the layout pass, so the last
        // rows can scroll clear of the footer.
        view.post {
            view.findViewById<RecyclerView>(ResourceIds.rv_filter_multi)
                    .setPadding(0, 0, 0, view.findViewById<CardView>(ResourceIds.footer_container).height)
        }
        setupItems(filter)

        // listener stays uninitialised unless the target implements FilterSubmitListener, and the
        // submit click reads it.
        if (targetFragment is FilterSubmitListener)
            listener = targetFragment as FilterSubmitListener

        requireView().findViewById<MyMaterialButton>(ResourceIds.btn_multi_submit)
                .setOnClickListener {
                    // toList() sends a snapshot, so later toggles do not change the list the
                    // listener received.
                    listener.onValuesSelected(filter.selectMultiChoice.toList())
                }
    }

    private fun setupItems(filter: JFilter) {
        // A row starts checked when the filter already holds a selection with the same value,
        // because matching is by value, not by object.
        filter.values?.forEach { item ->
            val selected: JFilter.FilterValue? = filter.selectMultiChoice.firstOrNull { it.value == item.value }

            itemAdapter.add(FilterSwitchItem(item, selected != null))
        }
        // FastAdapter passes the clicked item and its adapter position. set() rewrites that
        // position so the row rebinds with its new checked state. Returning false leaves the click
        // unconsumed.
        fastAdapter.onClickListener = { _, _, item, position ->
            item as FilterSwitchItem
            item.checked = !item.checked
            itemAdapter.set(position, item)

            if (item.checked) {
                filter.selectMultiChoice.add(item.data)
            } else {
                // Removal matches by value, so every entry with that value is removed, including
                // duplicates.
                filter.selectMultiChoice.removeAll { it.value == item.data.value }
            }

            false
        }
        requireView().findViewById<RecyclerView>(ResourceIds.rv_filter_multi)
            .addItemDecoration(
                SectionDividerDecoration(
                    getColor(
                        this,
                        R.color.line_grayLight_grayDark
                    )
                )
            )
        requireView().findViewById<RecyclerView>(ResourceIds.rv_filter_multi).adapter = fastAdapter
    }

    companion object Factory {
        /**
         * The same key is read back in initViews, which fails with a null-assertion error if the
         * argument is missing.
         */
        private const val BUNDLE_KEY_SWITCH = "bundle_key_switches"
        fun newInstance(filter: JFilter): MultiChoiceFilterFragment {
            return MultiChoiceFilterFragment()
                .apply {
                    arguments = Bundle().apply {
                        putParcelable(BUNDLE_KEY_SWITCH, filter)
                    }
                }
        }
    }
}
