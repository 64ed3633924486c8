/*
 * Pairs an id with a display title to name one sending type.
 */
package ir.welveto.app.models.user

data class JSentType(val id: String, val title: String)
