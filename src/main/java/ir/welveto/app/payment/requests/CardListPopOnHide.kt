package ir.welveto.app.payment.requests

/**
 * Returns false for every response code, so the error dialog never closes the screen.
 */
internal object CardListPopOnHide : (Int)->Boolean {
    override operator fun invoke(code: Int) = false
}
