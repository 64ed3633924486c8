package ir.welveto.app.app.chat

import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.smartrecyclerview.SmartRecyclerView

/**
 * ScrollToEndRunnable - Scrolls chat RecyclerView to the last message position.
 *
 * Target = adapter item count - 1 (the last item of the adapter).
 */
internal class ScrollToEndRunnable(
    private val adapter: VoiceMessageAdapter,
    private val chatFragment: ChatMessageFragment,
) : Runnable {
    /**
     * This needs the fragment view to exist, because !! throws otherwise. An empty adapter gives a
     * target position of -1.
     */
    override fun run() {
        chatFragment
            .view!!
            .findViewById<SmartRecyclerView>(
                ResourceIds.recyclerView,
            ).scrollToPosition(adapter.itemCount - 1)
    }
}
