/*
 * Pairs a mutable, nullable title and message, both defaulting to null, so it can be built with no
 * arguments.
 */
package ir.welveto.app.models.response

data class JResAlertDialog(
        var title: String? = null,
        var message: String? = null
)
