/*
 * Wraps the payment dialog data returned by a payment response.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JPayment

data class JResPayment(
    val paymentDialog: JPayment
)
