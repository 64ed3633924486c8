/*
 * Holds an order review: an optional free-text description and an optional rejection type.
 */
package ir.welveto.app.models.user

data class JOrderReview(val description: String? = null, val reject: JRejectType? = null)
