package ir.welveto.app.payment.requests

/**
 * Returns true for every retry count, zero included.
 */
internal object PrepareCashOutRetryCheck : (Int)->Boolean {
    override operator fun invoke(retryCount: Int) = true
}
