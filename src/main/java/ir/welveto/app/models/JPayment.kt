/*
 * Payment prompt holding the pay and cancel labels and their deep links.
 */
package ir.welveto.app.models

data class JPayment(
    val title: String = "",
    val description: String = "",
    val pay: String = "",
    val payDeeplink: String = "",
    val cancel: String = "",
    val cancelDeeplink: String? = null,
)
