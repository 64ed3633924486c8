/*
 * Feeds a chat list from chat entries plus an optional hint row that, when present, is the last
 * row. getItemViewType sorts each position into one of four row kinds by its message content,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the holder and
 * routes taps back to the fragment. The item count is the entries plus one while hint is non-null.
 * Actions raised from the hint row are passed on to the injected ActionHandler.
 */
package ir.welveto.app.app.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.ActionHandler
import ir.welveto.app.helpers.CalendarDisplayDate
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.models.JAction
import ir.welveto.app.models.JChatMessage
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JRequestHint

class ChatAdapter(
    private val fragment: ChatRequestFragment,
    private val context: Context?,
    val items: ArrayList<JChatMessage> = arrayListOf(),
    var hint: JRequestHint? = null,
    private val actionCoordinator: ActionHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ActionHandler {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        when (type) {
            VIEW_TYPE_SELF_MESSAGE -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_list_message_sent, parent, false)
                v.findViewById<FrameLayout>(ResourceIds.message_sent_detail_container)
                    .setBackgroundResource(R.drawable.img_bg_chat_sent_request)
                return SentMessageViewHolder(v)
            }
            VIEW_TYPE_HINT_MESSAGE -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_list_request_hint, parent, false)
                return RequestHintViewHolder(v)
            }
            VIEW_TYPE_BUSINESS_MESSAGE -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_list_request_received, parent, false)
                val vh = RequestResponseViewHolder(v)
                v.findViewById<ConstraintLayout>(ResourceIds.cvg_business)
                    .setOnClickListener {
                        // The position is read when the click happens, so the entry under the row
                        // at that moment is opened rather than the one it was created for.
                        val item = items[vh.adapterPosition]
                        val businessId = item.message?.business?.id.orEmpty()
                        fragment.openBusiness(businessId)
                    }
                return vh
            }
        }
        // Every type not matched above, including VIEW_TYPE_TIME_MESSAGE, falls through to the
        // time layout.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_list_message_time, parent, false)
        return MessageTimeViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MessageTimeViewHolder) {
            val date = items[position].date
                ?: CalendarDisplayDate((context?.applicationContext as MyApplication).dictionary.calendarType == "gregorian")
            holder.bindTime(date) {}
        } else if (holder is SentMessageViewHolder) {
            val item = items[position].message!!
            holder.bindSentMessage(item) {
                if (!item.media.isNullOrEmpty()) {
                    openImageAlbum(item)
                }
            }
        } else if (holder is RequestResponseViewHolder) {
            val item = items[position]
            // The first callback does nothing; the second accepts the response by the message's
            // broadcastId.
            holder.bind(
                item.message!!,
                isSameSenderAsPrevious(position),
                isSameSenderAsNext(position),
                {},
                { fragment.acceptResponse(item.message?.broadcastId) }
            )
        } else if (holder is RequestHintViewHolder) {
            // hint is non-null here because getItemViewType only yields the hint type while hint
            // is set.
            holder.bindHint(hint!!, ::handleAction)
        }
    }

    /**
     * For example, 5 entries with a hint give 6 rows, the sixth being the hint.
     */
    override fun getItemCount(): Int = items.size + getHintCount()

    override fun getItemViewType(position: Int): Int {
        return when {
            // The hint test must come first: with 5 entries and a hint, position 5 has no entry in
            // items and would be out of range.
            position == itemCount - 1 && hint != null -> VIEW_TYPE_HINT_MESSAGE
            items[position].message == null -> VIEW_TYPE_TIME_MESSAGE
            items[position].message?.business != null -> VIEW_TYPE_BUSINESS_MESSAGE
            else -> VIEW_TYPE_SELF_MESSAGE
        }
    }

    private fun getHintCount(): Int = if (hint == null) 0 else 1

    /**
     * True only when the next row has the same view type and the same business id. With a hint,
     * the last entry's neighbour is the hint type, so the check stops before items[position + 1]
     * is read.
     */
    private fun isSameSenderAsNext(position: Int): Boolean {
        return !(position == itemCount - 1 ||
                getItemViewType(position) != getItemViewType(position + 1) ||
                items[position].message?.business?.id != items[position + 1].message?.business?.id)
    }

    /**
     * Position 0 stops the check before position - 1 is read.
     */
    private fun isSameSenderAsPrevious(position: Int): Boolean {
        return !(position == 0 ||
                getItemViewType(position) != getItemViewType(position - 1) ||
                items[position].message?.business?.id != items[position - 1].message?.business?.id)
    }

    private fun openImageAlbum(message: JMessage) {
        // The album opens at index 0 on a list holding only this message.
        EventBusPoster.openChatImageAlbum(0, arrayListOf(message))
    }

    companion object {
        const val VIEW_TYPE_TIME_MESSAGE: Int = 0
        const val VIEW_TYPE_SELF_MESSAGE: Int = 1
        const val VIEW_TYPE_BUSINESS_MESSAGE: Int = 2
        const val VIEW_TYPE_HINT_MESSAGE: Int = 3
    }

    override fun handleAction(action: JAction) {
        actionCoordinator.handleAction(action)
    }
}
