/*
 * Drives a RecyclerView of chat dialogs for ChatMainFragment. The list can start with a header
 * row, then shows the JDialog rows, or shows an empty-state row when there are no dialogs.
 * getItemViewType picks a view type per position (0 header, 1 dialog, 1001 empty) and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder shifts positions past the
 * header and passes taps back to the fragment and its viewModel. Swipe rows share one
 * ViewBinderHelper keyed by dialog id, so only one row can be swiped open at a time.
 */
package ir.welveto.app.app.chat.auth.target

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import ir.welveto.app.app.scenarios.main.MainActivity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import ir.welveto.app.R
import ir.welveto.app.app.components.EmptyViewHolder
import ir.welveto.app.models.JDialog

class DialogListAdapter(
    private val fragment: ChatMainFragment,
    context: Context,
    val items: ArrayList<JDialog> = arrayListOf(),
    var showHeader: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val viewBinderHelper = ViewBinderHelper()

    /**
     * Measures the visible row with no size limit and gives the hidden swipe-action container that
     * same height, so the revealed actions line up with the row.
     */
    private fun syncLayoutHeights(convertView: View) {
        val swipeContainer = convertView.findViewById<ConstraintLayout>(R.id.primary_layout_container)
        swipeContainer.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val swipeActionsContainer = convertView.findViewById<FrameLayout>(R.id.second_layout_container)
        swipeActionsContainer.layoutParams.height =
            convertView.findViewById<ConstraintLayout>(R.id.primary_layout_container).measuredHeight
    }

    /**
     * An empty-state row is counted only when showHeader is true. When it is false, an empty list
     * shows at most the header.
     */
    private fun emptyStateCount(): Int {
        return if (showHeader) 1 else 0
    }

    /**
     * Reads the fragment's current filter each time it is called, so the header is shown for every
     * filter except "2". Changing filterId changes the positions, and the adapter must then be
     * notified.
     */
    private fun headerItemCount(): Int  {
        return if (fragment.viewModel.filterId != "2") 1 else 0
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ServiceViewHolder) {
            holder.bindOnTap {
                fragment.navigateToMain(true)
            }
        } else if (holder is DialogViewHolder) {
            // With a header, position 1 maps to items[0]. Under filter "2" there is no header, so
            // positions map to items directly.
            val pos = position - headerItemCount()
            val item = items[pos]

            viewBinderHelper.bind(
                holder.view.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout),
                item.id
            )
            // Closes the row right after binding it, so a recycled view never shows up already
            // swiped open for a different dialog.
            viewBinderHelper.closeLayout(item.id)
            holder.bind(
                dialog = item,
                onTap = {
                    if (item.request == null) {
                        // A dialog with no request opens as a chat. A dialog with a request is
                        // opened by the request id together with its own id.
                        fragment.openDialogChat(item)
                    } else {
                        fragment.openDialog(requestId = item.request?.id, dialogId = item.id)
                    }
                },
                onTapDelete = {
                    fragment.showDeleteDialog(it)
                },
                onTapPin = {
                    fragment.updateEmptyState()
                    fragment.viewModel.updatePinned(it.id, !it.isPinned)
                }
            )
        } else if (holder is EmptyViewHolder) {
            holder.bind(
                R.string.chat_dialog_err_no_item, R.string.icon_chat_fill, R.string.chat_dialog_act_no_item
            ) {
                (fragment.activity as MainActivity).openMainTab()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            0 -> {
                val serviceView = LayoutInflater.from(parent.context).inflate(R.layout.item_list_chat_dialog_header, parent, false)
                ServiceViewHolder(serviceView)
            }
            1001 -> {
                val noItem = LayoutInflater.from(parent.context).inflate(R.layout.include_empty_view, parent, false)
                EmptyViewHolder(noItem)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_chat_dialog_item, parent, false)
                syncLayoutHeights(view)
                view.measure(0, 0)
                val measuredHeight = view.measuredHeight
                // Runs on every dialog holder creation: the row is measured with unspecified specs
                // (0, 0) after the heights are synced, and its natural height is reported to the
                // fragment.
                fragment.setItemHeight(measuredHeight)
                DialogViewHolder(view)
            }
            else -> {
                val serviceView = LayoutInflater.from(parent.context).inflate(R.layout.include_empty_view, parent, false)
                ServiceViewHolder(serviceView)
            }
        }
    }

    /**
     * Example: 3 items with a header gives 4 rows. 0 items with showHeader true and a header gives
     * 2 rows (header plus empty view). 0 items under filter "2" with showHeader false gives 0
     * rows.
     */
    override fun getItemCount(): Int = if (items.size > 0) items.size + headerItemCount() else (emptyStateCount() + headerItemCount())

    /**
     * Only position 0 can be the header. Every other row is a dialog while items is non-empty, and
     * otherwise it is the empty view.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && headerItemCount() > 0)
            0
        else if (items.size > 0) {
            1
        } else {
            1001
        }
    }

    init {
        // Opening one swipe row closes any row that is already open.
        viewBinderHelper.setOpenOnlyOne(true)
    }

}
