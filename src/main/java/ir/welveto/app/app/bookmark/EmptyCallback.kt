package ir.welveto.app.app.bookmark

/**
 *# EmptyCallback
 *
 * is used as a simple callback which does nothing
 */
internal object EmptyCallback : () -> Unit {
    /**
     * Passed where a completion callback is required but nothing should follow.
     */
    override fun invoke() {}
}
