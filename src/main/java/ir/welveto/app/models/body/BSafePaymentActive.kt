/*
 * Holds an alias, a card number and a national code as strings.
 */
package ir.welveto.app.models.body

data class BSafePaymentActive(
    var alias: String,
    var cardNumber: String,
    var nationalCode: String,
)
