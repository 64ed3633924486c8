package ir.welveto.app.payment.requests

/**
 * Returns true for every response code, so the error dialog always closes the screen.
 */
internal object PrepareCashOutPopOnHide : (Int)->Boolean {
    override operator fun invoke(code: Int) = true
}
