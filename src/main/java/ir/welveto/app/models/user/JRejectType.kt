/*
 * Pairs an id with a display title to name one rejection type.
 */
package ir.welveto.app.models.user

data class JRejectType(val id: String, val title: String)
