/*
 * Keeps the filter state for the sells list and turns it into repository calls. applyFilter sends
 * selectedPosition and selectedStatus to fetchSells. The status tags offered to the user are built
 * once, from five fixed status codes, and the tag whose id equals selectedStatus is marked
 * selected. loadIpgBalance only forwards to the buy repository and touches no local state.
 */
package ir.welveto.app.app.mysells

import android.app.Application
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.components.widgets.MTagItem as TagItem
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.BuyRepository

class OrderFilterViewModel(
    application: Application, val buyRepository: BuyRepository, val userRepository: AppRepository
) : BaseViewModel(application) {



    var endReached: Boolean = false
    var selectedPosition: Int = 1
    /**
     * Holds one of the tag ids "0" to "4"; the default "0" marks the first tag as selected when
     * the tags are first built.
     */
    var selectedStatus: String = "0"


    /**
     * Built lazily on the first read and cached after that, so a later change to selectedStatus
     * does not move the selected flag. For example, if selectedStatus is "2" at the first read,
     * only the tag with id "2" is selected.
     */
    var tags: ArrayList<TagItem>? = null
        private set
        get() {
            // A null or empty list is rebuilt, so the caller never gets an empty list back.
            if (field.isNullOrEmpty())
                field = buildOrderTypeTags()
            return field
        }


    fun loadIpgBalance() {
        buyRepository.ipgBalance()
    }

    fun applyFilter() {
        // Uses whatever position and status are set at call time; with the defaults it sends 1 and
        // "0".
        userRepository.fetchSells(selectedPosition, selectedStatus)
    }

    // Tag ids are the sell order status codes that selectedStatus holds
    private fun buildOrderTypeTags(): ArrayList<TagItem> {
        val list = arrayListOf<TagItem>()
        // Every tag passes an empty second argument and false as its last argument; only the id,
        // label and selected flag differ between tags.
        list.add(
            TagItem(
                0.toString(),
                "",
                getLocalizedString(R.string.my_sell_new_order),
                0.toString() == selectedStatus,
                false
            )
        )
        list.add(
            TagItem(
                1.toString(),
                "",
                getLocalizedString(R.string.my_sell_msg_accepted_order_type),
                1.toString() == selectedStatus,
                false
            )
        )
        list.add(
            TagItem(
                2.toString(),
                "",
                getLocalizedString(R.string.my_sell_msg_sent_order_type),
                2.toString() == selectedStatus,
                false
            )
        )
        list.add(
            TagItem(
                3.toString(),
                "",
                getLocalizedString(R.string.my_sell_msg_delivered_order_type),
                3.toString() == selectedStatus,
                false
            )
        )
        list.add(
            TagItem(
                4.toString(),
                "",
                getLocalizedString(R.string.my_sell_msg_rejected_order_type),
                4.toString() == selectedStatus,
                false
            )
        )
        return list
    }
}
