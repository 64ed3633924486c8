/*
 * Holds one optional code string as a plain data model.
 */
package ir.welveto.app.models

data class JKnock(
    val code: String? = null
)
