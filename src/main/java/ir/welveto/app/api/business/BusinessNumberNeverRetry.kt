package ir.welveto.app.api.business

/**
 * Gives false for every Int; shared by the request and both listeners.
 */
internal val BusinessNumberNeverRetry: (Int) -> Boolean = { false }
