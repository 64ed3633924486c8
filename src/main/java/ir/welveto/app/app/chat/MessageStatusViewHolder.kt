/*
 * Picks the status icon for an outgoing message and decides which popup menu actions are visible.
 * bindSeenIcon checks the sending state. A message still sending gets a loading icon, and a failed
 * one gets a close icon with retry enabled. A sent message goes to updateCheckIcon, which compares
 * its creation time with lastSeenDate. That date must be assigned before bindSeenIcon runs, or
 * every sent message shows a single check.
 */
package ir.welveto.app.app.chat

import android.view.View
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.util.getDynamicString
import java.util.Date

open class MessageStatusViewHolder(v: View, popupItemClickListener: MessageMenuListener) : ChatMessageHolder(v, popupItemClickListener) {
    /**
     * Messages created at or before this instant get the double check; while it is null every sent
     * message keeps the single check.
     */
    var lastSeenDate: Date? = null

    fun showCloseIcon(messageSeenIconView: MyIconTextView) {
        messageSeenIconView.text = context?.let { getDynamicString(it, R.string.icon_close) }
    }

    private fun updateCheckIcon(view: MyIconTextView) {

        // Example: with lastSeenDate at 10:05, a message from 10:00 or exactly 10:05 gets the
        // double check, and one from 10:06 stays single.
        if (this.message.createdAt == null || lastSeenDate == null) {
            view.text = context?.let { getDynamicString(it, R.string.icon_check_single_chat) }
        } else if (this.message.createdAt!!.before(lastSeenDate)) view.text = context?.let { getDynamicString(it, R.string.icon_check_double_chat) }
        else if (this.message.createdAt == lastSeenDate) view.text = context?.let { getDynamicString(it, R.string.icon_check_double_chat) }
        else view.text = context?.let { getDynamicString(it, R.string.icon_check_single_chat) }
    }

    fun showLoadingIcon(messageSeenIconView: MyIconTextView) {
        messageSeenIconView.text = context?.let { getDynamicString(it, R.string.icon_chat_loading) }

    }

    fun bindSeenIcon(messageSeenIconView: MyIconTextView) {
        // Copy is offered only when the text has at least one non-whitespace character, whatever
        // the sending state.
        copyVisible = message.text != null && message.text!!.isNotBlank()
        if (message.isSendingInProgress()) {
            replyVisible = false
            retryVisible = false
            removeVisible = false
            showLoadingIcon(messageSeenIconView)
        } else if (message.isSendingFailed()) {
            replyVisible = false
            retryVisible = true
            removeVisible = true
            showCloseIcon(messageSeenIconView)
        } else {
            replyVisible = true
            retryVisible = false
            removeVisible = true
            updateCheckIcon(messageSeenIconView)
        }
    }
}
