/*
 * Mutable holder for an optional icon string and message, both defaulting to null.
 */
package ir.welveto.app.models

data class JFeedNoItem(
    var icon: String? = null,
    var message: String? = null
)
