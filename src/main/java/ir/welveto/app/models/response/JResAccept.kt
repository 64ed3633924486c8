/*
 * Holds an untyped, mutable thread value and an optional dialog, both defaulting to null.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JDialog

data class JResAccept(
    var thread: Any?=null,
    var dialog: JDialog? = null
)
