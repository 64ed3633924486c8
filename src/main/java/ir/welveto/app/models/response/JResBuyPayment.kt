/*
 * Holds an optional deeplink string, which stays null unless a value is supplied.
 */
package ir.welveto.app.models.response

data class JResBuyPayment(
    var deeplink: String? = null
)
