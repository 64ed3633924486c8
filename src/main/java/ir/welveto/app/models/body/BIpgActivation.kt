/*
 * Request body of eight required strings, from names and address to email and iban.
 */
package ir.welveto.app.models.body

data class BIpgActivation(
    val address: String,
    val email: String,
    val firstName: String,
    val lastName: String,
    val nationalCode: String,
    val phoneNumber: String,
    val postalCode: String,
    val iban: String
)
