package ir.welveto.app.app.chat

interface PositionCallback {
    /**
     * Reports a move to position `to` from position `prev`.
     */
    fun onPositionChanged(to: Int, prev: Int)
    companion object Holder
}
