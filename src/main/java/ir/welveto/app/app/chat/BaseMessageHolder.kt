package ir.welveto.app.app.chat

import android.view.View

/**
 * Base ViewHolder for chat message items.
 *
 * Extends ChatMessageHolder with a reusable bindTextState helper that applies the
 * shared reply/copy/retry button visibility pattern used by received message holders.
 */
open class BaseMessageHolder(
    view: View,
    popupItemClickListener: MessageMenuListener,
) : ChatMessageHolder(view, popupItemClickListener) {
    /**
     * Applies the standard button visibility state for a bound chat message.
     * Copy button is shown when the message has a non-blank text body.
     * Reply is always shown. Retry is always hidden.
     */
    fun bindTextState() {
        // message may be null here; then text is null and the copy button is hidden.
        val text = message?.text
        // Text that is empty or whitespace-only also hides the copy button.
        copyVisible = !text.isNullOrBlank()
        replyVisible = true
        retryVisible = false
    }
}
