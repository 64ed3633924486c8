/*
 * Holds a payment method's id, title, optional subtitle and action string.
 */
package ir.welveto.app.models.payment

data class JPaymentMethod(
    val id: Int,
    val title: String,
    val subtitle: String? = null,
    val action: String,
)
