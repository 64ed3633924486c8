/*
 * Holds one search suggestion: its text and an optional linked service.
 */
package ir.welveto.app.models

data class JSearchSuggest(
    var text: String = "",
    var service: JService? = null,
)
