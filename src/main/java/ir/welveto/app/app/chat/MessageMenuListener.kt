package ir.welveto.app.app.chat

interface MessageMenuListener {
    /**
     * Reports the long-press menu item `action` (0 reply, 1 copy, 2 selection copy, 3 retry,
     * 4 remove) chosen on the message at adapter `position`.
     */
    fun onMenuItemClicked(action: Int, position: Int)
    companion object Holder
}
