/*
 * Holds the order history screen's paging counter, end-of-data flag and status filter, builds the
 * fixed set of status filter tags, and starts an order fetch for the current page and filter. The
 * fragment mutates this state directly and reads results from the repository it exposes.
 */
package ir.welveto.app.app.ordercart

import android.app.Application
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.components.widgets.MyTagView.TagItem
import ir.welveto.app.viewmodel.AppRepository

class OrderHistoryViewModel(
    application: Application, val userRepo: AppRepository,

    ) : BaseViewModel(application) {
    /**
     * Starts at 1. The fragment increments it on scroll and resets it on reload, and page 1 means
     * a result replaces the list.
     */
    var page = 1
    var isLastPage = false
    var selectedStatus: String? = null
    /**
     * Built on first read, or whenever the list is null or empty, and then cached. Selection flags
     * reflect selectedStatus at build time, and later changes are applied by the fragment.
     */
    var statusTags: ArrayList<TagItem>? = null
        get() {
            if (field.isNullOrEmpty()) {
                field = buildStatusTags()
            }
            return field
        }
        private set

    /**
     * Builds six tags: "all" with a blank id, then ids "0" to "4" for pending confirmation,
     * pending sending, sent, delivered and canceled. These ids are the values selectedStatus takes
     * and that fetchOrders receives.
     */
    private fun buildStatusTags(): ArrayList<TagItem> {
        val list = arrayListOf<TagItem>()
        list.add(
            TagItem(
                id = "",
                icon = "",
                name = getLocalizedString(R.string.msg_all),
                selected = selectedStatus == null,
                false
            )
        )
        list.add(
            TagItem(
                id = "0",
                icon = "",
                name = getLocalizedString(R.string.order_history_msg_status_pending_confirm),
                selected = "0" == selectedStatus,
                false
            )
        )
        list.add(
            TagItem(
                id = "1",
                icon = "",
                name = getLocalizedString(R.string.order_history_msg_status_pending_sending),
                selected = "1" == selectedStatus,
                false
            )
        )
        list.add(
            TagItem(
                id = "2",
                icon = "",
                name = getLocalizedString(R.string.order_history_msg_status_sent),
                selected = "2" == selectedStatus,
                false
            )
        )
        list.add(
            TagItem(
                id = "3",
                icon = "",
                name = getLocalizedString(R.string.order_history_msg_status_delivered),
                selected = "3" == selectedStatus,
                false
            )
        )
        list.add(
            TagItem(
                id = "4",
                icon = "",
                name = getLocalizedString(R.string.order_history_msg_status_canceled),
                selected = "4" == selectedStatus,
                false
            )
        )
        return list
    }

    /**
     * Returns nothing. Responses reach the fragment through its observer on
     * userRepo.ordersLiveData.
     */
    fun loadOrders() {
        userRepo.fetchOrders(page, selectedStatus)
    }


}
