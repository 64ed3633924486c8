/*
 * Holds a full name plus a receiver name and receiver mobile.
 */
package ir.welveto.app.models.user

data class JIdentityInfo(
    val fullName: String,
    val receiver: String,
    val receiverMobile :String
)
