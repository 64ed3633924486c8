/*
 * Holds cash-out settings; only ibanCharAccept is required, and the other three fields default to
 * null.
 */
package ir.welveto.app.models.response

data class JResPrepareCashOut(
        val ibanSymbol: String? = null,
        val ibanCharAccept: Boolean,
        val freezeSymbol: Boolean?=null,
        val minAmount:Long?=null
)
