package ir.welveto.app.payment.requests

/**
 * Returns false for every retry count, zero included.
 */
internal object CardCreateRetryCheck : (Int)->Boolean {
    override operator fun invoke(retryCount: Int) = false
}
